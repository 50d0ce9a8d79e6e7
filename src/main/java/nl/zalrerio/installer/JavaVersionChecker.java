package nl.zalrerio.installer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.zalrerio.io.StreamUtil;

public final class JavaVersionChecker {

	private static final Pattern VERSION_PATTERN = Pattern.compile("version \"([^\"]+)\"");

	private JavaVersionChecker() {
	}

	/**
	 * Runs <code>java -version</code> and returns the version it prints, e.g. "1.8.0_301", or null
	 * when the output holds none. Throws an IOException when java cannot be run.
	 */
	public static String getJavaVersion() throws IOException {
		ProcessBuilder pb = new ProcessBuilder("java", "-version");
		pb.redirectErrorStream(true);
		Process process = pb.start();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		try {
			StreamUtil.writeFully(bout, in);
		} finally {
			in.close();
		}
		
		Matcher m = VERSION_PATTERN.matcher(bout.toString());
		return (m.find() ? m.group(1) : null);
	}

}
