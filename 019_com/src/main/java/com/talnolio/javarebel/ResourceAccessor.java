/*
 * Queries a named resource's timestamp, size, existence, URL, name and contents; only the two
 * content reads declare ResourceException.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;

public interface ResourceAccessor {
  long getLastModified(String name);

  long getSize(String name);

  boolean exists(String name);

  URL getUrl(String name);

  String getName(String name);

  byte[] readBytes(String name) throws ResourceException;

  InputStream openStream(String name) throws ResourceException;
}
