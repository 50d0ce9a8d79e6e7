package nl.zalrerio.installer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import nl.zalrerio.io.StreamUtil;

/**
 * Writes files into one chunk: for each file its relative path, its length and its bytes.
 * ChunkUnpacker reads them back.
 */
public class ChunkPacker {

	/**
	 * Does not close <code>out</code>. The listener may be null.
	 */
	public void packChunk(OutputStream out, Map<String, File> files, ProgressListener pl) throws IOException {
		long total = 0;
		for (File file : files.values()) {
			total += file.length();
		}
		
		DataOutputStream dout = new DataOutputStream(out);
		long packed = 0;
		for (Map.Entry<String, File> entry : files.entrySet()) {
			File file = entry.getValue();
			long length = file.length();
			dout.writeUTF(entry.getKey());
			dout.writeLong(length);
			InputStream in = new FileInputStream(file);
			try {
				StreamUtil.writeFully(dout, in);
			} finally {
				in.close();
			}
			packed += length;
			if (pl != null) {
				pl.onProgress((int)packed, (int)total, entry.getKey());
			}
		}
		dout.flush();
		if (pl != null) {
			pl.onFinished("Packed " + files.size() + " files");
		}
	}

}
