/*
 * Signals a refused path, such as an absolute one or one holding '*'.
 */
package com.dornemex.bos.ctrl.jcr.exception;

public class SMPathException extends SMException {
	public SMPathException(String message) {
		super(message);
	}
}
