package nl.zalrerio.io;

import java.io.File;
import java.util.Map;

public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Puts each file under <code>folder</code> in <code>result</code>, keyed by its path relative
	 * to the folder with '/' separators. A plain file is keyed by its own name.
	 */
	public static void collectFiles(Map<String, File> result, File folder, boolean recursive) {
		if (folder.isDirectory()) {
			collectFiles(result, folder, "", recursive);
		} else if (folder.isFile()) {
			result.put(folder.getName(), folder);
		}
	}

	private static void collectFiles(Map<String, File> result, File folder, String prefix, boolean recursive) {
		File files[] = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String relpath = prefix + file.getName();
			if (file.isDirectory()) {
				if (recursive) {
					collectFiles(result, file, relpath + "/", recursive);
				}
			} else {
				result.put(relpath, file);
			}
		}
	}

}
