/*
 * Signals a resource that exists, or is missing, against what a call needs.
 */
package com.dornemex.bos.ctrl.jcr.exception;

public class SMExistException extends SMException {
	public SMExistException(String message) {
		super(message);
	}
}
