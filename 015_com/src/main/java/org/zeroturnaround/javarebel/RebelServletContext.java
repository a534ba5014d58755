/*
 * Exposes web resources by path, as child paths, URL, stream or real file path, along with init
 * parameters, the context path and a read-write attribute store.
 */
package org.zeroturnaround.javarebel;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

public interface RebelServletContext {

  Set<String> getResourcePaths(String path);

  URL getResource(String path) throws MalformedURLException;

  InputStream getResourceAsStream(String path);

  String getRealPath(String path);

  String getInitParameter(String name);

  String getContextPath();

  Object getAttribute(String name);

  void setAttribute(String name, Object object);

  void removeAttribute(String name);
}
