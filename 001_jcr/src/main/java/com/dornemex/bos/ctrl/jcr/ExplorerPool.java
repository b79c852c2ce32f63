package com.dornemex.bos.ctrl.jcr;

import java.util.LinkedList;

/**
 * At most max explorers of one dataCenter and workspace pair are out at a time; get() waits for
 * a free one beyond that.
 */
public class ExplorerPool {
	private String dataCenter;
	private String workspace;
	private int max;
	private int created = 0;
	private LinkedList free = new LinkedList();

	public ExplorerPool(String dataCenter, String workspace, int max) {
		this.dataCenter = dataCenter;
		this.workspace = workspace;
		this.max = max;
	}

	public synchronized Object get() throws InterruptedException {
		while (free.isEmpty() && created >= max) {
			wait();
		}
		if (!free.isEmpty()) {
			return free.removeFirst();
		}
		created++;
		return ExplorerFactory.createNewExplorer(dataCenter, workspace, new PoolManager(this));
	}

	public synchronized void add(Object o) {
		free.addLast(o);
		notifyAll();
	}
}
