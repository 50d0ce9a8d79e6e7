package nl.zalrerio.common;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Returns the text after the last '.' of the last path segment, or "" when it has none.
	 */
	public static String getExtension(String path) {
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		int dot = path.lastIndexOf('.');
		return (dot > slash ? path.substring(dot + 1) : "");
	}

	/**
	 * Replaces the extension of <code>name</code> by <code>ext</code>, or appends it when there
	 * is none.
	 */
	public static String replaceExt(String name, String ext) {
		String oldExt = getExtension(name);
		if (oldExt.length() > 0) {
			name = name.substring(0, name.length() - oldExt.length() - 1);
		}
		return name + "." + ext;
	}

}
