package com.talnolio.javarebel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of a program started through RebelCLI: it defines the classes of the system class
 * path itself, so they belong to this loader instead of the system one, and asks its parent, the
 * system class loader, only for what the class path does not hold (the JDK).
 */
public class StandaloneClassLoader extends URLClassLoader {

  public StandaloneClassLoader() {
    super(classPath(), ClassLoader.getSystemClassLoader());
  }

  private static URL[] classPath() {
    String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
    URL[] urls = new URL[entries.length];
    for (int i = 0; i < entries.length; i++) {
      try {
        urls[i] = new File(entries[i]).toURI().toURL();
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(entries[i], e);
      }
    }
    return urls;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        try {
          c = findClass(name);
        } catch (ClassNotFoundException e) {
          return super.loadClass(name, resolve);
        }
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }
}
