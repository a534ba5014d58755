/*
 * Declares access to a resource as a URL, URI or File, each of which may throw IOException.
 */
package org.zeroturnaround.javarebel.spring;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

public interface JrResource {
  public URL getURL() throws IOException;
  public URI getURI() throws IOException;
  public File getFile() throws IOException;
}
