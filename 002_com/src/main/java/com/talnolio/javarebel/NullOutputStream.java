package com.talnolio.javarebel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} that discards everything written to it.
 */
class NullOutputStream extends OutputStream {

	/**
	 * OutputStream routes array writes through this method, so they are discarded too.
	 */
	@Override
	public void write(final int b) throws IOException {
		// send the stream to null
	}

}
