package com.dornemex.bos.ctrl.common.util;

import java.io.File;

public class FileUtil {
	/**
	 * Deletes a file, or a folder with everything below it.
	 */
	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	private static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteFile(children[i]);
			}
		}
		return file.delete();
	}
}
