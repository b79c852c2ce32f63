/*
 * Adds and strips the ctrl: prefix on stored names; tie always prefixes, and cut removes it only
 * when present, so cut of ctrl:content gives content while jcr:content comes back unchanged.
 */
package com.dornemex.bos.ctrl.jcr;

public class NamespaceUtil {
	/**
	 * 所有存储节点使用的名字空间前缀
	 */
	public static final String Namespace = "ctrl";
	final static String NSP_Prefix = Namespace + ":";
	final static String NSP_Filter = NSP_Prefix + "*";
	final static String Created = tie("created");
	final static String LastModified = tie("lastModified");
	final static String Content = tie("content");

	public static String tie(String name) {
		return new StringBuffer(NSP_Prefix).append(name).toString();
	}

	public static String cut(String tag) {
		if (tag.startsWith(NSP_Prefix)) {
			return tag.substring(NSP_Prefix.length());
		}
		return tag;
	}
}
