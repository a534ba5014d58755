package org.apache.catalina.loader;

import java.net.URL;
import java.net.URLClassLoader;

/** A web application's class loader, as the Tomcat installer finds it (goes into server/lib/catalina.jar). */
public class WebappClassLoader extends URLClassLoader {
  public WebappClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    return super.findClass(name);
  }
}
