/*
 * Per-name access to a resource's metadata and content, used by VirtualResource, which forwards
 * each of its calls here.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;

public interface VirtualResourceLookup {
  long getLastModified(String name);

  long getContentLength(String name);

  boolean isDirectory(String name);

  URL getURL(String name);

  String getRealPath2(String name);

  byte[] readBytes(String name) throws ResourceRemovedException;

  InputStream openStream(String name) throws ResourceRemovedException;

}
