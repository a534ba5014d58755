/*
 * URL connection whose connect does nothing; startup warm-up creates one with a null URL and asks
 * it for its permission.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

final class NoopUrlConnection extends URLConnection {

    NoopUrlConnection(URL ignored) {
        super(ignored);
    }

    @Override
    public void connect() throws IOException {
    }
}
