/*
 * Checks and rewrites slash-separated resource paths, converting each segment between plain and
 * ctrl:-prefixed form and joining, splitting or taking parents of paths.
 */
package com.dornemex.bos.ctrl.jcr;

import com.dornemex.bos.ctrl.common.util.StringUtil;

public class PathUtil {
	/**
	 * 路径分隔符
	 */
	public final static String SPLIT_TEXT = "/";
	public final static char SPLIT_CHAR = '/';
	/** 非法字符 */
	public final static char[] INVALID_CHARS = "\\:*?\"'<>[]|".toCharArray();

	/**
	 * 文件或文件夹的名字是否合法,只允许下列字符：0~9a~zA~Z_，且首字符必须为字母
	 * 
	 * @param name
	 */
	public static boolean isNameValid(String name) {
		// An empty name passes, since the loop never runs.
		char aChar;
		for (int i = 0; i < name.length(); i++) {
			aChar = name.charAt(i);
			if ((aChar >= 'A' && aChar <= 'Z') || (aChar >= 'a' && aChar <= 'z')) {
				// passed
			} else {
				// i is 0 only at the first character, so a digit or underscore there fails while
				// later ones pass.
				if (i <= 0) {
					return false;
				} else if ((aChar >= '0' && aChar <= '9') || aChar == '_') {
					// passed
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Slash is not among INVALID_CHARS, so separators pass; the colon is, so an already prefixed
	 * path fails.
	 */
	public static boolean isPathValid(String path) {
		if (StringUtil.isEmptyString(path)) {
			return false;
		}
		// 检查非法字符
		for (int i = 0; i < INVALID_CHARS.length; i++) {
			if (path.indexOf(INVALID_CHARS[i]) != -1) {
				return false;
			}
		}
		return true;
	}

	public static boolean isRelativePath(String path) {
		return !path.startsWith(SPLIT_TEXT);
	}

	public final static String SPLIT_NSP_COLON = "/ctrl:";

	/**
	 * 处理命名空间
	 */
	public static String tieNamespace(String path) {
		// Each slash gets the prefix after it: ab/cd becomes /ab/cd, then /ctrl:ab/ctrl:cd, and
		// the added slash is cut to give ctrl:ab/ctrl:cd; an absolute path keeps its leading
		// slash.
		boolean fix = false;
		if (!path.startsWith(SPLIT_TEXT)) {
			path = new StringBuffer().append(SPLIT_TEXT).append(path).toString();
			fix = true;
		}
		path = path.replaceAll(SPLIT_TEXT, SPLIT_NSP_COLON);
		if (fix) {
			return path.substring(1);
		} else {
			return path;
		}
	}

	/**
	 * Reverse of tieNamespace: ctrl:ab/ctrl:cd becomes /ctrl:ab/ctrl:cd, then /ab/cd, then ab/cd.
	 */
	public static String cutNamespace(String path) {
		boolean fix = false;
		if (!path.startsWith(SPLIT_TEXT)) {
			path = new StringBuffer().append(SPLIT_TEXT).append(path).toString();
			fix = true;
		}
		path = path.replaceAll(SPLIT_NSP_COLON, SPLIT_TEXT);
		if (fix) {
			return path.substring(1);
		} else {
			return path;
		}
	}

	/**
	 * /a/b gives /a, while /a and a, with no slash after the first character, give /.
	 */
	public static String getParentPath(String path) {
		int i = path.lastIndexOf(SPLIT_TEXT);
		if (i > 0) {
			return path.substring(0, i);
		} else {
			return SPLIT_TEXT;
		}
	}

	/**
	 * A leading slash on child is dropped and a separator added only when parent lacks a trailing
	 * one, so (/a, /b) and (/a/, b) both give /a/b.
	 */
	public static String makeChildPath(String parent, String child) {
		StringBuffer buff = new StringBuffer();
		if (!PathUtil.isRelativePath(child)) {
			child = child.substring(1);
		}
		if (parent.charAt(parent.length() - 1) == SPLIT_CHAR) {
			return buff.append(parent).append(child).toString();
		} else {
			return buff.append(parent).append(SPLIT_TEXT).append(child).toString();
		}
	}

	/**
	 * 根据path和sibling组合出sibling的绝对路径
	 * 
	 * @param path
	 * @param sibling 相对路径，无需含有/
	 * @return path的父目录加上sibling
	 */
	public static final String makeSiblingPath(String path, String sibling) {
		return makeChildPath(getParentPath(path), sibling);
	}

	/**
	 * /a/b gives a and b; String.split drops trailing empty strings.
	 */
	public static String[] splitPath(String path) {
		if (path.startsWith(SPLIT_TEXT)) {
			path = path.substring(1);
		}
		return path.split(SPLIT_TEXT);
	}
}
