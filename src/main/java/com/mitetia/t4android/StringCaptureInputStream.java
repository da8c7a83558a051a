/*
 * Passes bytes through from a wrapped stream and can record them, so the text read between
 * beginCapture and endCapture can be recovered. While a capture is active, both read methods write
 * what they return into a buffer. endCapture decodes that buffer as UTF-8, ends the capture and
 * returns the text, or returns null when no capture was begun.
 */
package com.mitetia.t4android;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class StringCaptureInputStream extends FilterInputStream {
	
	/**
	 * Non-null only while a capture is active.
	 */
	private ByteArrayOutputStream outs;
	private long mark;
	
	public StringCaptureInputStream(InputStream in) {
		super(in);
		mark  = -1;
		outs = null;
	}
	
	public void beginCapture() {
		// Starts a fresh buffer, discarding whatever an earlier unfinished capture had recorded.
		outs = new ByteArrayOutputStream();
	}
	
	public String endCapture() {
		if (outs != null) {
			try {
				String html = new String(outs.toByteArray(), "UTF-8");
				outs = null;
				return html;
			} catch (UnsupportedEncodingException e) {
				Log.e("","Error", e);
			}
		}
		return null;
	}

	@Override
	public int read() throws IOException {
		int nextByte = super.read();
		// -1 marks end of stream and is not captured
		if (outs != null && nextByte != -1) {
			outs.write(nextByte);
		}
		return nextByte;
	}

	@Override
	public int read(byte[] buffer, int offset, int length)
			throws IOException {
		int bytesRead = this.in.read(buffer, offset, length);
		// Only capture when bytes were actually read
		if (outs != null && bytesRead > 0) {
			outs.write(buffer, offset, bytesRead);
		}
		return bytesRead;
	}

	@Override
	public synchronized void mark(int readlimit) {
		this.in.mark(readlimit);
		mark = 0;
	}

	@Override
	public synchronized void reset() throws IOException {
		if (this.in.markSupported() == false) {
			throw new IOException("Mark not supported");
		}
		if (mark == -1) {
			throw new IOException("Mark not set");
		}
		this.in.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes go straight to the wrapped stream and are not recorded.
		return this.in.skip(n);
	}
}
