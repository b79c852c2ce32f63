/*
 * Folder resource whose methods address children by relative plain paths. Paths are validated,
 * turned into ctrl: form by PathUtil.tieNamespace and resolved against this folder's node, and the
 * nodes found are passed to Explorer.wrapResource. addChild creates missing intermediate folders,
 * stamps creation and last-modified times and saves through the Explorer. removeAllChildren
 * deletes each ctrl: child and saves once. search runs a JCR XPath query rooted at this folder.
 */
package com.dornemex.bos.ctrl.jcr;

import com.dornemex.bos.ctrl.jcr.exception.SMException;
import com.dornemex.bos.ctrl.jcr.exception.SMExistException;
import com.dornemex.bos.ctrl.jcr.exception.SMNameValidException;
import com.dornemex.bos.ctrl.jcr.exception.SMPathException;
import com.dornemex.bos.ctrl.jcr.exception.SMResourceTypeException;
import com.dornemex.bos.ctrl.jcr.search.SMSearchInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

public class SMFolder extends SMResource {
	protected SMFolder(Explorer explorer, Node node) {
		super(explorer, node);
	}

	public boolean isFile() {
		return false;
	}

	/**
	 * 判断特定路径的资源（文件或文件夹）是否存在
	 * 
	 * @param path 相对路径，不以/开头
	 * @return 判断结果
	 */
	public boolean isChildExist(String path) throws SMException {
		// For a/b this checks hasNode(ctrl:a/ctrl:b) on this folder's node.
		if (!PathUtil.isRelativePath(path)) {
			throw new SMPathException(new StringBuffer(path).append(" must be relative. That means not start with /.")
					.toString());
		}
		if (!PathUtil.isPathValid(path)) {
			throw new SMPathException(new StringBuffer("Invalid path: ").append(path).toString());
		}

		String tiedPath = PathUtil.tieNamespace(path);
		return innerIsExist(tiedPath);
	}

	/**
	 * 获取下一级资源（文件或文件夹），如果不存在则抛出异常
	 * 
	 * @param path 相对路径，不以/开头
	 * @return File或Folder的代理
	 */
	public SMResource getChild(String path) throws SMException {
		// isChildExist does the relative-path and character checks, so a bad path fails with
		// SMPathException before the existence test.
		if (!isChildExist(path)) {
			throw new SMExistException(new StringBuffer(path).append(" not exist.").toString());
		}

		String tiedPath = PathUtil.tieNamespace(path);

		// 取得子节点
		Node targetNode;
		try {
			targetNode = getNode().getNode(tiedPath);
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
		return _explorer.wrapResource(targetNode);
	}

	/**
	 * 取得子资源的数量
	 */
	public int getChildCount() throws SMException {
		// Counts every child node, including ones without the ctrl: prefix, unlike getChildren,
		// which filters on ctrl:*.
		Iterator it = null;
		try {
			it = getNode().getNodes();
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}

		int counter = 0;
		while (it.hasNext()) {
			it.next();
			counter++;
		}
		return counter;
	}

	/**
	 * 取得所有子资源（文件或文件夹）
	 */
	public SMResource[] getChildren() throws SMException {
		List res = new ArrayList();
		Iterator it = null;
		try {
			// The ctrl:* name pattern keeps only stored resources.
			it = getNode().getNodes(NamespaceUtil.NSP_Filter);
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
		while (it.hasNext()) {
			Node node = (Node) it.next();
			res.add(_explorer.wrapResource(node));
		}
		return (SMResource[]) res.toArray(new SMResource[0]);
	}

	/**
	 * 查询匹配searchInfo的子文件夹和子文件，查询表达必须符合JCR的XPath查询语句规范，语句以/jcr:root加当前路径开头。
	 * 
	 * @param searchInfo 查询表达，路径不可修改
	 * @return 符合条件的文件夹和文件
	 */
	public SMResource[] search(SMSearchInfo searchInfo) throws SMException {
		ArrayList result = new ArrayList();

		try {
			// The root folder contributes no path of its own. For folder /ctrl:docs and a
			// searchInfo that renders as //element(*), the statement is
			// /jcr:root/ctrl:docs//element(*).
			StringBuffer statement = new StringBuffer("/jcr:root");
			if (!isRoot()) {
				statement.append(getNode().getPath());
			}
			statement.append(searchInfo.toString());

			Query query = _explorer.getSession().getWorkspace().getQueryManager().createQuery(statement.toString(),
					Query.XPATH);
			QueryResult queryResult = query.execute();
			NodeIterator nodeIt = queryResult.getNodes();
			while (nodeIt.hasNext()) {
				Node node = nodeIt.nextNode();
				// 排除当前Node
				if (node.getDepth() != getNode().getDepth()
				// 过滤jcr:system
						&& node.getName().startsWith("ctrl:")) {
					result.add(_explorer.wrapResource(node));
				}
			}
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}

		return (SMResource[]) result.toArray(new SMResource[0]);
	}

	/**
	 * 创建子文件夹或文件，可以指定层级，如果指定的目录层次不合法则抛出异常，如果中间节点不存在会自动生成
	 * 
	 * @param path 创建资源的路径，相对路径，不以/开头
	 * @param resType 1 为文件夹，16为文件（至少有内容属性），其他抛出异常 code:1|16
	 * @return 代理的Folder / File对象
	 */
	public SMResource addChild(String path, int resType) throws SMException {
		if (!PathUtil.isRelativePath(path)) {
			throw new SMPathException(new StringBuffer(path).append(" must be relative. That means not start with /.")
					.toString());
		}
		if (!PathUtil.isPathValid(path)) {
			throw new SMPathException(new StringBuffer("Invalid path: ").append(path).toString());
		}

		// Every segment must pass isNameValid before anything is created, so a bad last segment
		// leaves no intermediate folders behind.
		String[] names = PathUtil.splitPath(path);
		for (int i = 0; i < names.length; i++) {
			if (!PathUtil.isNameValid(names[i])) {
				throw new SMNameValidException(names[i]);
			}
		}
		// An unknown resType throws here, also before any node is created.
		boolean isFile = isFile(resType);// 根据resType确定创建file还folder

		// 解析当前path所在的深度并自动创建中间节点和创建子节点
		String tiedPath = PathUtil.tieNamespace(path);
		// For ctrl:a/ctrl:b/ctrl:c the loop checks ctrl:a, then ctrl:a/ctrl:b, creating each
		// missing one as a folder, and leaves the last part for the target.
		String[] parts = PathUtil.splitPath(tiedPath);
		StringBuffer sb = new StringBuffer();
		for (int i = 0, c = parts.length - 1; i < c; i++) {
			sb.append(parts[i]);
			String parentPath = sb.toString();
			if (!innerIsExist(parentPath)) {
				innerCreate(parentPath, false);
			}
			sb.append('/');
		}

		// 创建子节点
		if (innerIsExist(tiedPath)) {
			throw new SMExistException(new StringBuffer("Child ").append(path).append(" has already existed.")
					.toString());
		}

		// A single save persists the intermediate folders and the target together.
		Node node = innerCreate(tiedPath, isFile);
		_explorer.innerSave();

		// 包装成相应的SMNode子类对象
		SMResource smNode = _explorer.wrapResource(node, isFile);
		return smNode;
	}

	/**
	 * addNode with a multi-segment relative path requires every parent segment to exist, which
	 * addChild ensures; the time stamps, and for files the empty content, are set at once.
	 */
	private Node innerCreate(String tiedPath, boolean isFile) throws SMException {
		try {
			Node newNode = getNode().addNode(tiedPath);
			initProperties(newNode, isFile);
			return newNode;
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}

	private boolean innerIsExist(String tiedPath) throws SMException {
		try {
			return getNode().hasNode(tiedPath);
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}

	/**
	 * 初始化基本属性
	 * 
	 * @param node 需要初始化的节点
	 * @throws SMException
	 */
	static void initProperties(Node node, boolean isFile) throws SMException {
		// Created and last-modified get the same timestamp. Files also get an empty ctrl:content,
		// so getContent works before the first write.
		try {
			Calendar currentTime = Calendar.getInstance();
			currentTime.setTime(new Date(System.currentTimeMillis()));
			node.setProperty(NamespaceUtil.Created, currentTime);
			node.setProperty(NamespaceUtil.LastModified, currentTime);
			if (isFile) {
				ByteArrayInputStream content = new ByteArrayInputStream(new byte[0]);
				node.setProperty(NamespaceUtil.Content, content);
			}
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}

	/**
	 * Maps the inherited folder and file type constants to a flag, and any other code throws
	 * SMResourceTypeException.
	 */
	private static boolean isFile(int resType) throws SMResourceTypeException {
		if (resType == ResType_Folder) {
			return false;
		} else if (resType == ResType_File) {
			return true;
		} else {
			throw new SMResourceTypeException("unknow resType");
		}
	}

	/**
	 * 删除所有的子节点
	 */
	public void removeAllChildren() throws SMException {
		// Deletes each ctrl: child through innerDelete and saves once after the loop; children
		// without the prefix are left in place.
		NodeIterator nodeIt = null;
		try {
			nodeIt = getNode().getNodes(NamespaceUtil.NSP_Filter);
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
		while (nodeIt.hasNext()) {
			Node child = nodeIt.nextNode();
			innerDelete(child);
		}
		_explorer.innerSave();
	}
}
