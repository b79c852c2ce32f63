/*
 * Lets a pooled object be freed by adding it back to the ExplorerPool it was built with.
 */
package com.dornemex.bos.ctrl.jcr;

public class PoolManager implements IPoolManager {
	ExplorerPool pool = null;

	PoolManager(ExplorerPool pool) {
		this.pool = pool;
	}

	public void free(Object o) throws InterruptedException {
		pool.add(o);
	}
}
