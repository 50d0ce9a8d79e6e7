/*
 * Detects Windows by the os.name prefix; a missing property counts as not Windows.
 */
package nl.zalrerio.system;

public final class SystemUtil {

	private SystemUtil() {
	}

	public static boolean isWindowsOS() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

}
