/*
 * Replacement for the jsnappy library's SnzOutputStream, which no registry serves. It has only the
 * constructor the project calls and hands the compression on to org.iq80.snappy's framed stream.
 */
package de.jarnbjo.jsnappy;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.iq80.snappy.SnappyFramedOutputStream;

public class SnzOutputStream extends FilterOutputStream {

	public SnzOutputStream(OutputStream out) throws IOException {
		super(new SnappyFramedOutputStream(out));
	}

	// FilterOutputStream would write the bytes one at a time
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
