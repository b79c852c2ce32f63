/*
 * Unchecked SM failure; the tests expect it on a deleted resource, on null content and on deleting
 * the root.
 */
package com.dornemex.bos.ctrl.jcr.exception;

public class SMRuntimeException extends RuntimeException {
	public SMRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public SMRuntimeException(Throwable cause) {
		super(cause);
	}

	public SMRuntimeException(String message) {
		super(message);
	}
}
