/*
 * Per-path operations that a VirtualResource forwards to its owner; ServletResourceSource provides
 * them.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;

public interface VirtualResourceLookup{

  long getLastModified(String path);

  boolean isDirectory2(String path);

  URL resolveUrl(String path);

  byte[] readBytes(String path) throws ResourceRemovedException;

  InputStream openStream(String path) throws ResourceRemovedException;

}
