package org.apache.catalina.loader;

import java.net.URL;
import java.net.URLClassLoader;

/** The server's shared class loader, as the Tomcat installer finds it (goes into bin/bootstrap.jar). */
public class StandardClassLoader extends URLClassLoader {
  public StandardClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }
}
