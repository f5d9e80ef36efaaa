/*
 * Replacement for the jsnappy library's SnzInputStream, which no registry serves. It has only the
 * constructor the project calls and reads what SnzOutputStream writes through org.iq80.snappy's
 * framed stream.
 */
package de.jarnbjo.jsnappy;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.iq80.snappy.SnappyFramedInputStream;

public class SnzInputStream extends FilterInputStream {

	public SnzInputStream(InputStream in) throws IOException {
		super(new SnappyFramedInputStream(in));
	}
}
