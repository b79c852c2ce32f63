/*
 * File resource whose bytes live in the ctrl:content binary property of its node. read and write
 * are byte-array forms of getContent and setContent. Every setContent also calls
 * updateLastModified.
 */
package com.dornemex.bos.ctrl.jcr;

import com.dornemex.bos.ctrl.common.util.StreamUtil;
import com.dornemex.bos.ctrl.jcr.exception.SMException;
import com.dornemex.bos.ctrl.jcr.exception.SMRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class SMFile extends SMResource {
	protected SMFile(Explorer explorer, Node node) {
		super(explorer, node);
	}

	public boolean isFile() {
		return true;
	}

	/**
	 * 读取资源的内容，本方法将全部内容读入内存，不适合大文件
	 * 
	 * @throws SMException 
	 *             读取错误时抛出
	 */
	public byte[] read() throws SMException {
		try {
			return StreamUtil.readInputStream(getContent());
		} catch (IOException e) {
			throw SMException.makeException(e);
		}
	}

	/**
	 * 将字节数组写入资源的内容。
	 * 
	 * @throws SMException
	 *             写入错误时抛出
	 */
	public void write(byte[] content) throws SMException {
		// Wrapping the array sends write through setContent, so it shares the null check and the
		// last-modified update.
		ByteArrayInputStream bais = new ByteArrayInputStream(content);
		setContent(bais);
	}

	/**
	 * 获取资源的内容，客户端需自行释放内容。
	 * 
	 * @return 文件内容 InputStream，无论是否为空都要关闭
	 */
	public InputStream getContent() throws SMException {
		try {
			// Expects the content property to exist; SMFolder.initProperties sets an empty one on
			// each file it creates, so a new file reads as zero bytes.
			return getNode().getProperty(NamespaceUtil.Content).getStream();
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}
	}

	/**
	 * 将文件数据流写入资源的内容，客户端需自行释放content。
	 * 
	 * @throws SMException
	 *             写入错误时抛出
	 */
	public void setContent(InputStream inputStream) throws SMException {
		// A null stream fails as unchecked SMRuntimeException before the node is touched, while
		// repository errors come back as SMException.
		if (inputStream == null) {
			throw new SMRuntimeException("Content must not be null.");
		}
		try {
			getNode().getProperty(NamespaceUtil.Content).setValue(inputStream);
		} catch (RepositoryException e) {
			throw SMException.makeException(e);
		}

		updateLastModified();	// 更新资源最后更新日期
	}
}
