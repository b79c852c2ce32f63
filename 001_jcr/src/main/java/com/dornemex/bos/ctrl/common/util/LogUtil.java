package com.dornemex.bos.ctrl.common.util;

import org.apache.log4j.Logger;

public class LogUtil {
	/** The logger named after the package of the class. */
	public static Logger getPackageLogger(Class clazz) {
		return Logger.getLogger(clazz.getPackage().getName());
	}
}
