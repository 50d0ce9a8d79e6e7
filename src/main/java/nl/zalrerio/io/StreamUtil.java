package nl.zalrerio.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Copies <code>in</code> to <code>out</code> until the input ends. Closes neither stream.
	 */
	public static void writeFully(OutputStream out, InputStream in) throws IOException {
		byte buffer[] = new byte[8192];
		int r;
		while ((r = in.read(buffer)) >= 0) {
			out.write(buffer, 0, r);
		}
	}

}
