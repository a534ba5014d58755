/*
 * URL connection over a JarResource's in-memory bytes. No network work is done, and each stream or
 * length request reads the resource's bytes again.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class JarUrlConnection extends URLConnection {
    final JarResource resource;

    protected JarUrlConnection(JarResource jarResource, URL url) {
        super(url);
        this.resource = jarResource;
    }

    /**
     * Nothing to open, because the resource already holds the content.
     */
    @Override // java.net.URLConnection
    public void connect() throws IOException {
    }

    @Override // java.net.URLConnection
    public InputStream getInputStream() {
        return new ByteArrayInputStream(this.resource.getBytes());
    }

    @Override // java.net.URLConnection
    public int getContentLength() {
        return this.resource.getBytes().length;
    }

    /**
     * Returns the URL of the jar the resource came from, not this entry's URL.
     */
    public URL getJarUrl() {
        return this.resource.jarSource.jarUrl;
    }
}
