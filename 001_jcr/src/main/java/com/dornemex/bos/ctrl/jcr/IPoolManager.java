/*
 * Callback that takes back an object a pool handed out.
 */
package com.dornemex.bos.ctrl.jcr;

public interface IPoolManager {
	void free(Object o) throws InterruptedException;
}
