/*
 * Null or zero-length counts as empty; blank text does not.
 */
package com.dornemex.bos.ctrl.common.util;

public class StringUtil {
	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}
}
