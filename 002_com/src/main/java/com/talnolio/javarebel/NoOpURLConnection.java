/*
 * Connection for a given URL whose connect does nothing, so no I/O occurs.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

class NoOpURLConnection extends URLConnection {

	NoOpURLConnection(final URL url) {
		super(url);
	}

	@Override
	public void connect() throws IOException {
		// no-op
	}

}
