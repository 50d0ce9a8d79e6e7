package nl.zalrerio.installer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a chunk written by ChunkPacker and recreates its files.
 */
public class ChunkUnpacker {

	private final Boolean overwrite;

	/**
	 * @param overwrite With <code>TRUE</code> an existing file is replaced, else it is kept.
	 */
	public ChunkUnpacker(Boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Reads files until the stream ends and writes them under <code>dstFolder</code>. The
	 * listener may be null.
	 */
	public void unpackChunk(InputStream in, File dstFolder, InstallTaskListener itl) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte buffer[] = new byte[8192];
		while (true) {
			String relpath;
			try {
				relpath = din.readUTF();
			} catch (EOFException eofe) {
				// The end of the chunk
				break;
			}
			long length = din.readLong();
			
			File file = new File(dstFolder, relpath);
			OutputStream out = null;
			if (file.exists() && !Boolean.TRUE.equals(overwrite)) {
				if (itl != null) {
					itl.mWarning("File already exists, it is kept: " + file);
				}
			} else {
				createFolders(file.getParentFile());
				out = new BufferedOutputStream(new FileOutputStream(file));
			}
			try {
				// The bytes of a kept file are read and dropped.
				while (length > 0) {
					int r = din.read(buffer, 0, (int)Math.min(buffer.length, length));
					if (r < 0) {
						throw new EOFException("Chunk ends inside file: " + relpath);
					}
					if (out != null) {
						out.write(buffer, 0, r);
					}
					length -= r;
				}
			} finally {
				if (out != null) {
					out.close();
					CompressionUtil.setDefaultPermissions(file);
				}
			}
		}
	}

	private static void createFolders(File folder) throws IOException {
		if (folder.isDirectory()) {
			return;
		}
		createFolders(folder.getParentFile());
		if (!folder.mkdir()) {
			throw new IOException("Unable to create folder: " + folder);
		}
		CompressionUtil.setDefaultPermissions(folder);
	}

}
