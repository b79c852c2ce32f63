package com.dornemex.bos.ctrl.jcr;

import com.dornemex.bos.ctrl.jcr.exception.SMException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * One logged-in JCR session and the SMFolder/SMFile wrappers over its nodes. A pooled explorer
 * carries the PoolManager that takes it back.
 */
public class Explorer {
	/** Told once the session has been logged out. */
	public interface ExplorerListener {
		void logouted();
	}

	private Session _session;
	private PoolManager _poolManager;
	private ExplorerListener _listener;

	public Explorer(Session session) {
		this(session, null);
	}

	public Explorer(Session session, PoolManager poolManager) {
		_session = session;
		_poolManager = poolManager;
	}

	public void setExplorerListener(ExplorerListener listener) {
		_listener = listener;
	}

	public Session getSession() {
		return _session;
	}

	public Node getRoot() throws RepositoryException {
		return _session.getRootNode();
	}

	public SMFolder getRootFolder() throws SMException {
		try {
			return (SMFolder) wrapResource(getRoot(), false);
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}

	void innerSave() throws SMException {
		try {
			_session.save();
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}

	/**
	 * A node that holds ctrl:content is a file, any other node a folder.
	 */
	SMResource wrapResource(Node node) throws SMException {
		try {
			return wrapResource(node, node.hasProperty(NamespaceUtil.Content));
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}

	SMResource wrapResource(Node node, boolean isFile) {
		return isFile ? (SMResource) new SMFile(this, node) : new SMFolder(this, node);
	}

	/** Hands a pooled explorer back to its pool. */
	public void free() throws InterruptedException {
		_poolManager.free(this);
	}

	public void logout() {
		_session.logout();
		if (_listener != null) {
			_listener.logouted();
		}
	}
}
