package com.dornemex.bos.ctrl.common.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
	/** Reads the stream to its end and closes it. */
	public static byte[] readInputStream(InputStream is) throws IOException {
		try (InputStream in = is) {
			return in.readAllBytes();
		}
	}
}
