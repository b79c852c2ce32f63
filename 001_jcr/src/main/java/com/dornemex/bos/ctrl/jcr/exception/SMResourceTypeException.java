/*
 * Signals a resource type code that is neither file nor folder.
 */
package com.dornemex.bos.ctrl.jcr.exception;

public class SMResourceTypeException extends SMException {
	public SMResourceTypeException(String message) {
		super(message);
	}
}
