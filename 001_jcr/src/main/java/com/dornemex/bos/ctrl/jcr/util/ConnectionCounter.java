package com.dornemex.bos.ctrl.jcr.util;

/**
 * Counts the connections opened and closed; each call counts one more.
 */
public class ConnectionCounter {
	private static int openCounter = 0;
	private static int closeCounter = 0;

	public static synchronized int getOpenCounter() {
		return ++openCounter;
	}

	public static synchronized int getCloseCounter() {
		return ++closeCounter;
	}
}
