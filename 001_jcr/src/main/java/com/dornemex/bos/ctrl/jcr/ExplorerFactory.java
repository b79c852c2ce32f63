/*
 * Creates Explorer objects, each wrapping a JCR session on a short-lived Jackrabbit repository
 * whose home is a new random directory under the system temp dir, keyed by data center and
 * workspace. getInst keeps one cached Explorer per pair, getInst2 takes one from a per-pair
 * ExplorerPool capped at POOL_MAX_SIZE, and createNewExplorer builds an uncached one bound to a
 * PoolManager. A caller must register an IConnectionCreator for the data center through getInst or
 * getInst2 before any login, because loginJcr opens a database connection with it. That connection
 * is published in mapCacheConnection only while the logins run, then closed and removed. Each
 * Explorer gets a LogoutListener that deletes its home directory and, for cached ones, drops the
 * cache entry.
 */
package com.dornemex.bos.ctrl.jcr;

import com.dornemex.bos.ctrl.common.util.FileUtil;
import com.dornemex.bos.ctrl.common.util.LogUtil;
import com.dornemex.bos.ctrl.common.util.xml.XmlUtil;
import com.dornemex.bos.ctrl.jcr.exception.SMException;
import com.dornemex.bos.ctrl.jcr.exception.SMRuntimeException;
import com.dornemex.bos.ctrl.jcr.util.ConnectionCounter;
import com.dornemex.util.db.SQLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.jcr.LoginException;
import javax.jcr.NamespaceException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.TransientRepository;
import org.apache.jackrabbit.core.WorkspaceImpl;
import org.apache.jackrabbit.core.config.ConfigurationException;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class ExplorerFactory {
	private static Logger log = LogUtil.getPackageLogger(ExplorerFactory.class);
	/**
	 * Data center to IConnectionCreator; every getInst or getInst2 call overwrites the entry, so
	 * the creator passed last for a data center is the one getConnection uses.
	 */
	private static Map _dbConnectionCreator = Collections.synchronizedMap(new HashMap());
	/** cache result = dataCenter->workspace->Explorer */
	private static HashMap _multiInstances = new HashMap();
	/** key=dataCenter, value=Connection held while logging in */
	public static Map mapCacheConnection = Collections.synchronizedMap(new HashMap());
	/**
	 * Data center to a map of workspace to ExplorerPool, read and written only inside getInstLock
	 * in getInst2.
	 */
	private static Map mapPool = new HashMap();
	/**
	 * Capacity given to each ExplorerPool that getInst2 creates.
	 */
	private static final int POOL_MAX_SIZE = 10;

	/**
	 * Returns the connection loginJcr holds for this data center while a login is running, or null
	 * at any other time.
	 */
	public static Connection getCacheConnection(String dataCenter) {
		Connection con = null;
		if (mapCacheConnection.containsKey(dataCenter)) {
			con = (Connection) mapCacheConnection.get(dataCenter);
		}
		return con;
	}

	/**
	 * Opens a new connection through the creator registered for dataCenter and turns auto-commit
	 * off so work on it stays in one transaction; a null connection from the creator is reported
	 * as SQLException.
	 */
	public static Connection getConnection(String dataCenter)
			throws SQLException {
		IConnectionCreator creator = (IConnectionCreator) _dbConnectionCreator
				.get(dataCenter);
		log.debug("open connection "
				+ ConnectionCounter.getOpenCounter());

		Connection con =creator.getConnection(dataCenter);
		if (con == null)
			throw new SQLException("BI Info: can't get connection!");
		else if (con.getAutoCommit())
			con.setAutoCommit(false);
		return con;
	}

	/**
	 * loginJcr calls this from a finally block, so con can be null when getConnection threw.
	 */
	public static void closeConnection(Connection con) {
		SQLUtils.cleanup(con);
		log.debug("close connection "+ ConnectionCounter.getCloseCounter());
	}

	/**
	 * Registers the creator, then finds or creates the pool for the pair under getInstLock and
	 * takes an Explorer from it after leaving the lock, so a take that waits does not block
	 * lookups for other pairs; if that wait is interrupted the method returns null.
	 */
	public static Explorer getInst2(IConnectionCreator creator,
			String dataCenter, String workspace) {
		_dbConnectionCreator.put(dataCenter, creator);
		ExplorerPool pool = null;
		synchronized (getInstLock) {
			HashMap pools = (HashMap) mapPool.get(dataCenter);
			if (pools == null) {
				pools = new HashMap();
				mapPool.put(dataCenter, pools);
			}
			pool = (ExplorerPool) pools.get(workspace);
			if (pool == null) {
				pool = new ExplorerPool(dataCenter, workspace, POOL_MAX_SIZE);
				pools.put(workspace, pool);
			}
		}
		Explorer explorer = null;
		try {
			explorer = (Explorer) pool.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return explorer;
	}

	/**
	 * Logs in to a new repository home and binds the session to pm; the listener gets cached=false
	 * because this Explorer is never put in _multiInstances, and a login failure surfaces as
	 * SMRuntimeException.
	 */
	public static Explorer createNewExplorer(String dataCenter,
			String workspace, PoolManager pm) {
		Session session = null;
		String repHomeDir = buildRepositoryHomeDir(dataCenter, workspace);
		try {
			session = loginJcr(dataCenter, workspace, repHomeDir);
		} catch (SMException e) {
			log.error("Login in JCR error.", e);
			throw new SMRuntimeException("Login in JCR error. ", e);
		}
		Explorer inst = new Explorer(session, pm);
		inst.setExplorerListener(new LogoutListener(dataCenter, workspace, repHomeDir, false));
		return inst;
	}

	/**
	 * Returns the one cached Explorer for the pair and logs in on first use; the whole login runs
	 * inside getInstLock, so concurrent first requests, for any pair, wait for it, and later calls
	 * get the same object until its logout removes it.
	 */
	public static Explorer getInst(IConnectionCreator creator,
			String dataCenter, String workspace) {
		_dbConnectionCreator.put(dataCenter, creator);
		Explorer inst = null;
		synchronized (getInstLock) {
			HashMap insts = (HashMap) _multiInstances.get(dataCenter);
			if (insts == null) {
				insts = new HashMap();
				_multiInstances.put(dataCenter, insts);
			}
			inst = (Explorer) insts.get(workspace);
			if (inst == null) {
				Session session = null;
				String repHomeDir = buildRepositoryHomeDir(dataCenter, workspace);
				try {
					session = loginJcr(dataCenter, workspace, repHomeDir);
				} catch (SMException e) {
					log.error("Login in JCR error.", e);
					throw new SMRuntimeException("Login in JCR error. ", e);
				}
				inst = new Explorer(session);
				insts.put(workspace, inst);
				inst.setExplorerListener(new LogoutListener(dataCenter,
						workspace, repHomeDir, true));
			}
		}
		return inst;
	}

	/**
	 * Loads repository4eas.xml from this class's package, writes the data center into the root
	 * FileSystem params and the Workspace FileSystem and PersistenceManager params, and returns
	 * the patched XML as an in-memory stream; any load or save error becomes SMRuntimeException.
	 */
	private static InputStream dynamicConfig(String dataCenter) {
		InputStream configIs = ExplorerFactory.class
				.getResourceAsStream("repository4eas.xml");
		try {
			Element configRoot = XmlUtil.loadXmlStream(configIs);
			modifyDataCenterParam(configRoot.getChild("FileSystem"), dataCenter);
			modifyWsConfigXml(configRoot.getChild("Workspace"), dataCenter);
			configIs = new ByteArrayInputStream(XmlUtil
					.saveXmlBytes(configRoot));
		} catch (Exception e) {
			throw new SMRuntimeException(e);
		}
		return configIs;
	}

	private static void modifyWsConfigXml(Element wsNode, String dataCenter) {
		modifyDataCenterParam(wsNode.getChild("FileSystem"), dataCenter);
		modifyDataCenterParam(wsNode.getChild("PersistenceManager"),
				dataCenter);
	}

	/**
	 * Only the first param named dataCenter is changed, and the method returns right after setting
	 * it.
	 */
	private static void modifyDataCenterParam(Element node, String dataCenter) {
		Iterator itParams = node.getChildren("param").iterator();
		while (itParams.hasNext()) {
			Element nodeParam = (Element) itParams.next();
			if ("dataCenter".equals(nodeParam.getAttributeValue("name"))) {
				nodeParam.setAttribute("value", dataCenter);
				return;
			}
		}
		// 如果没有dataCenter属性，则在现有节点后面补之
		Element newParam = new Element("param");
		newParam.setAttribute("name", "dataCenter");
		newParam.setAttribute("value", dataCenter);
		node.addContent(newParam);
	}

	/**
	 * For tmpdir /tmp, random value 42, workspace ws and data center dc this returns
	 * /tmp/42/BIRepository/ws@dc; the random segment gives each login its own home, so two
	 * Explorers for one pair do not share files.
	 */
	private static String buildRepositoryHomeDir(String dataCenter,
			String workspace) {
		StringBuffer sbDir = new StringBuffer();
		String ctrlhome = "";
		// A new Random is created on every call, under tmpRandomLock.
		synchronized (tmpRandomLock) {
			ctrlhome = System.getProperty("java.io.tmpdir") + "/"
					+ new Random().nextLong();
		}
		sbDir.append(ctrlhome);
		sbDir.append("/BIRepository/");
		sbDir.append(workspace);
		sbDir.append("@");
		sbDir.append(dataCenter);
		return sbDir.toString();
	}

	/**
	 * Steps in order: fresh home dir (built by the caller), patched config, TransientRepository,
	 * workspace creation, named login, then namespace registration.
	 */
	private static Session loginJcr(String dataCenter, String workspace,
			String repHomeDir) throws SMException {
		// 目录作用为创建config文件使用
		log.info(new StringBuffer("Login JCR, workspace: ").append(
				workspace).append(", dataCenter: ").append(dataCenter));
		long lStart = System.currentTimeMillis();
		// A leftover directory at this path is deleted first, so Jackrabbit always starts from an
		// empty home.
		File homeDir = new File(repHomeDir);
		if (homeDir.exists()) {
			FileUtil.deleteFile(repHomeDir);
		}
		homeDir.mkdirs();

		InputStream configIs = dynamicConfig(dataCenter);
		log.debug("Create config file: cost "
				+ (System.currentTimeMillis() - lStart));

		lStart = System.currentTimeMillis();
		RepositoryConfig rc;
		try {
			// Jackrabbit reads the patched XML with repHomeDir as the repository home.
			rc = RepositoryConfig.create(configIs, repHomeDir);
		} catch (ConfigurationException e) {
			throw SMException.makeException(e);
		}
		log.debug("Create jackrabbit config : cost "
				+ (System.currentTimeMillis() - lStart));

		lStart = System.currentTimeMillis();
		Repository repository;
		try {
			// TransientRepository starts the repository on the first login and shuts it down once
			// the last session logs out.
			repository = new TransientRepository(rc);
		} catch (IOException e) {
			throw SMException.makeException(e);
		}
		log.debug("Initial repository : cost "
				+ (System.currentTimeMillis() - lStart));

		lStart = System.currentTimeMillis();
		SimpleCredentials cred = new SimpleCredentials("admin", "".toCharArray());
		Session session = null;

		Connection con = null;
		try {
			// The connection is opened and published before either login, so it is reachable
			// through getCacheConnection for the whole time they run.
			con = getConnection(dataCenter);
			mapCacheConnection.put(dataCenter, con);
			// The anonymous session on the default workspace only serves to create the named
			// workspace; it is logged out after the named login, so one session stays open and
			// TransientRepository does not shut down in between.
			Session tempSession = repository.login();
			try {
				((WorkspaceImpl) tempSession.getWorkspace())
						.createWorkspace(workspace);
				session = repository.login(cred, workspace);
			} finally {
				tempSession.logout();
			}
		} catch (LoginException e) {
			throw SMException.makeException(e);
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		} catch (SQLException e) {
			throw SMException.makeException(e);
		} finally {
			// The connection is closed and unpublished whether the login succeeded or failed.
			closeConnection(con);
			mapCacheConnection.remove(dataCenter);
		}

		log.debug("log in workspace " + workspace + " : cost "
				+ (System.currentTimeMillis() - lStart));

		// 注册名字空间
		lStart = System.currentTimeMillis();
		try {
			// A NamespaceException is taken to mean the ctrl prefix is already registered and is
			// only logged; other repository errors fail the login.
			session.getWorkspace().getNamespaceRegistry()
					.registerNamespace("ctrl",
							"http://www.vendor.example/ctrlstorage");
		} catch (NamespaceException e) {
			log.info("Namespace \"ctrl:\" has been registed.");
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
		log.debug("register namespace: cost "
				+ (System.currentTimeMillis() - lStart));

		return session;
	}

	private static final Object tmpRandomLock = new Object();
	/**
	 * Guards the mapPool and _multiInstances lookups and the whole first login in getInst.
	 */
	private static final Object getInstLock = new Object();

	/**
	 * After logout, this drops the Explorer cached by getInst for its pair (a pooled one is not in
	 * that cache) and deletes the repository home directory of its login.
	 */
	private static class LogoutListener implements Explorer.ExplorerListener {
		/**
		 * cached is true only for Explorers created by getInst.
		 */
		public LogoutListener(String dataCenter, String workspace,
				String repHomeDir, boolean cached) {
			this.dataCenter = dataCenter;
			this.workspace = workspace;
			this.repHomeDir = repHomeDir;
			this.cached = cached;
		}

		private String dataCenter;
		private String workspace;
		private String repHomeDir;
		private boolean cached;

		/**
		 * For a cached listener the data center map always exists, since getInst creates it before
		 * attaching the listener.
		 */
		public void logouted() {
			if (cached) {
				HashMap insts = (HashMap) _multiInstances.get(dataCenter);
				insts.remove(workspace);
			}
			FileUtil.deleteFile(repHomeDir);
			log.info(new StringBuffer(
					"Removed Explorer from cache, and deleted repHomeDir: ")
					.append(repHomeDir));
		}
	}
}
