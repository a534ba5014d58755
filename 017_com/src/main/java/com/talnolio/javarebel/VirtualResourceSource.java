/*
 * Path-keyed queries implemented by both ServletResourceSource and AbstractWarSource, on top of
 * what PathIndex declares.
 */
package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.RebelSource;

/**
 *
 * Resource source for virtual resources.
 *
 */
public interface VirtualResourceSource extends PathIndex {

  VirtualResource getResource2(String path);

  boolean exists(String path);

  URL getUrl(String path);

  byte[] getBytes(String path);

  String getRealPath2(String path);

  String getLocalPath(String path);

  RebelSource[] getSources();

}
