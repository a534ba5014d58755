/*
 * Adds to BaseResourceSource lookups of a named resource, as entry, URL, bytes, description or
 * path, plus its RebelSource array.
 */
package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.RebelSource;

public interface ResourceSource3 extends BaseResourceSource {
  SourceEntry findResource(String name);

  boolean hasResource(String name);

  URL getUrl2(String name);

  byte[] getBytes(String name);

  String getDescription(String name);

  String getPathOf(String name);

  RebelSource[] getSources();
}
