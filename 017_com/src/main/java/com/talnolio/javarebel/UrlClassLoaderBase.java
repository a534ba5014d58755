package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Loads classes from the jar that a URL points at. The jar is read into memory when the loader is
 * made, so it may sit inside another jar ("jar:file:/x/a.jar!/lib/b.jar"). Classes that the jar
 * does not hold come from the parent, the loader of this class.
 */
class UrlClassLoaderBase extends ClassLoader {

  /** Class file bytes by class name. */
  private final Map classes = new HashMap();

  UrlClassLoaderBase(URL jar) throws IOException {
    super(UrlClassLoaderBase.class.getClassLoader());
    JarInputStream in = new JarInputStream(jar.openStream());
    try {
      for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
        String name = entry.getName();
        if (!entry.isDirectory() && name.endsWith(".class")) {
          classes.put(name.substring(0, name.length() - 6).replace('/', '.'), readAll(in));
        }
      }
    } finally {
      in.close();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n = in.read(buf); n != -1; n = in.read(buf)) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    byte[] bytes = (byte[]) classes.get(name);
    if (bytes == null) {
      throw new ClassNotFoundException(name);
    }
    return defineClass(name, bytes, 0, bytes.length);
  }
}
