/*
 * Operations a reloading class loader exposes to ClassLoaderRebelSource: name, URL and resource
 * lookup, class name remapping, cache clearing and initialization.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Enumeration;

public interface RebelClassLoader2 extends ClassLoaderProvider {

  String getName();

  URL findUrl(String path);

  Enumeration<URL> findResources(String path);

  String remapClassName(String className);

  void clearCache();

  void initialize();
}
