package nl.zalrerio.installer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells a ProgressListener how much of <code>length</code> bytes has been read. Once all is read,
 * or the stream ends, it reports onFinished, without waiting for close().
 */
public class ProgressInputStream extends FilterInputStream {

	private final int length;
	private final ProgressListener pl;
	private final String msg;
	private int read;
	private boolean finished;

	public ProgressInputStream(InputStream in, int length, ProgressListener pl, String msg) {
		super(in);
		this.length = length;
		this.pl = pl;
		this.msg = msg;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		progress(b < 0 ? -1 : 1);
		return b;
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		int r = super.read(b, off, len);
		progress(r);
		return r;
	}

	private void progress(int r) {
		if (finished) {
			return;
		}
		if (r > 0) {
			read += r;
		}
		if (r < 0 || read >= length) {
			finished = true;
			pl.onFinished(msg);
		} else if (r > 0) {
			pl.onProgress(read, length, msg);
		}
	}

}
