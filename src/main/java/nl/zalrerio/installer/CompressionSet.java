package nl.zalrerio.installer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files that go into one chunk, keyed by their relative paths in the order added.
 */
public class CompressionSet {

	private final CompressionType ctype;
	private final Map<String, File> files = new LinkedHashMap<String, File>();
	private long uncompressedSize;

	public CompressionSet(CompressionType ctype) {
		this.ctype = ctype;
	}

	public void add(String relpath, File file) {
		files.put(relpath, file);
		uncompressedSize += file.length();
	}

	public CompressionType getCompressionType() {
		return ctype;
	}

	public Map<String, File> getFiles() {
		return files;
	}

	public int getNumberOfFiles() {
		return files.size();
	}

	public long getUncompressedSize() {
		return uncompressedSize;
	}

}
