package com.dornemex.bos.ctrl.jcr.exception;

public class SMException extends Exception {
	public SMException(String message) {
		super(message);
	}

	public SMException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * An SMException is returned as it is; any other exception is wrapped with its message.
	 */
	public static SMException makeException(Exception e) {
		if (e instanceof SMException) {
			return (SMException) e;
		}
		return new SMException(e.getMessage(), e);
	}
}
