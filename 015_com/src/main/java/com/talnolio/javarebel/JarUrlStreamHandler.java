/*
 * Stream handler bound to one JarResource. Every URL opened through it yields a connection that
 * reads that resource, whatever the URL says.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class JarUrlStreamHandler extends URLStreamHandler {
    final JarResource resource;

    JarUrlStreamHandler(JarResource jarResource) {
        this.resource = jarResource;
    }

    @Override // java.net.URLStreamHandler
    protected URLConnection openConnection(URL url) {
        return new JarUrlConnection(this.resource, url);
    }
}
