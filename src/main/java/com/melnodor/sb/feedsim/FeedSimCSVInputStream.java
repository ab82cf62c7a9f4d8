/*
 * Reads the data file lazily: the first read opens a BufferedInputStream on path, later reads
 * reuse it, and close releases it.
 */
package com.melnodor.sb.feedsim;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class of feed simulation reader plugins. A plugin is named by a data source's plugin reader
 * class and built with the path of the data file; what it reads from this stream is taken as CSV
 * text. This base reads the file itself; subclasses override read() to turn another format into
 * CSV. The file is opened on the first read, so subclasses that never call super.read() need not
 * have a readable file.
 */
public class FeedSimCSVInputStream extends InputStream {
	private final String path;
	private InputStream in;

	public FeedSimCSVInputStream(String path) {
		this.path = path;
	}

	/** The path of the data file this stream was made for. */
	public String getPath() {
		return path;
	}

	private InputStream file() throws IOException {
		// The file is opened on first use, so a missing file fails at that first read, not in the
		// constructor.
		if (in == null) {
			in = new BufferedInputStream(new FileInputStream(path));
		}
		return in;
	}

	@Override
	public int read() throws IOException {
		return file().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file().read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (in != null) {
			// in is cleared, so a read after close opens the file again from its start; closing
			// before any read does nothing.
			in.close();
			in = null;
		}
	}
}
