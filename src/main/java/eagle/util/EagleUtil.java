package eagle.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class EagleUtil {

	public static void log(String text) {
		System.out.println(text);
	}

	/**
	 * Prints the stack trace to standard error.
	 */
	public static void log(Exception e) {
		e.printStackTrace();
	}

	/**
	 * Reads the whole body at the URL.
	 */
	public static byte[] getURLData(String url) throws IOException {
		InputStream is = new URL(url).openStream();
		try {
			return decodeStream(is);
		} finally {
			// Closed even when reading fails.
			is.close();
		}
	}

	/**
	 * Reads the stream to its end; the stream is left open.
	 */
	public static byte[] decodeStream(InputStream is) throws IOException {
		// The whole body is held in memory.
		return is.readAllBytes();
	}

	/**
	 * Clamps value to the range min..max.
	 */
	public static int minmax(int min, int max, int value) {
		// minmax(0, 10, 15) gives 10; when min exceeds max the result is always min.
		return Math.max(min, Math.min(max, value));
	}
}
