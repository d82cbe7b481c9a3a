package com.norritec.d7.osb.csv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads lines from a byte stream through its own buffer, so that the bytes taken from the stream
 * but not yet handed out are known: the stream's byte count less getOffset is the offset of the
 * next line.
 */
public class BufferedReaderEx {

	private final InputStream input;
	private final byte[] buffer = new byte[8192];
	private int next = 0;
	private int end = 0;
	private long taken = 0;

	public BufferedReaderEx(InputStream input) {
		this.input = input;
	}

	private boolean fill() throws IOException {
		next = 0;
		end = Math.max(input.read(buffer), 0);
		taken += end;
		return end > 0;
	}

	/**
	 * @return the next line without its terminator (CRLF, LF or CR), or null at the end of input
	 */
	public String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while ((next < end) || fill()) {
			byte b = buffer[next++];
			if (b == '\n') {
				return line.toString();
			}
			if (b == '\r') {
				if (((next < end) || fill()) && (buffer[next] == '\n')) {
					next++;
				}
				return line.toString();
			}
			line.write(b);
		}
		return (line.size() > 0) ? line.toString() : null;
	}

	/**
	 * @return the number of bytes taken from the stream and not yet handed out
	 */
	public long getOffset() {
		return end - next;
	}

	/**
	 * Moves forward so that the next line starts at the given byte of the stream.
	 */
	public void goTo(long position) throws IOException {
		long toSkip = position - (taken - getOffset());
		while ((toSkip > 0) && ((next < end) || fill())) {
			int n = (int) Math.min(toSkip, end - next);
			next += n;
			toSkip -= n;
		}
	}
}
