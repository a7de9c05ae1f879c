package com.melvitix.pe.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.melvitix.pe.transform.IOUtils;

/**
 * Stream helpers used by the transformer factories and the JSON request resolvers.
 */
public final class IOUtil {

	private IOUtil() {
	}

	/**
	 * Reads length bytes (fewer if the stream ends first); a negative length, as a request gives
	 * for a body of unknown size, reads the stream to its end.
	 */
	public static byte[] read(InputStream in, int length) throws IOException {
		if (length >= 0) {
			byte[] bytes = new byte[length];
			int n = IOUtils.read(in, bytes);
			if (n == length) {
				return bytes;
			}
			byte[] part = new byte[n];
			System.arraycopy(bytes, 0, part, 0, n);
			return part;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) >= 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Closes the stream if there is one; a failure to close is ignored.
	 */
	public static void closeInputStream(InputStream in) {
		if (in == null) {
			return;
		}
		try {
			in.close();
		} catch (IOException e) {
			// nothing left to do with a stream that will not close
		}
	}
}
