/*
 * A URLConnection whose content is the bytes of one JarEntryResource. The bytes are fetched again
 * each time the stream or the length is requested.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class JarUrlConnection extends URLConnection {

  final JarEntryResource resource;

  protected JarUrlConnection(JarEntryResource resource, URL url) {
    super(url);
    this.resource = resource;
  }

  @Override
  public void connect() throws IOException { }

  @Override
  public InputStream getInputStream() {
    return new ByteArrayInputStream(resource.getBytes());
  }

  @Override
  public int getContentLength() {
    // Reads all of the entry's bytes just to count them.
    return resource.getBytes().length;
  }

  public URL getSourceUrl() {
    // Lets JarEntryResource.unwrapJarUrl map this URL back to its jar.
    return resource.source.getUrl();
  }
}
