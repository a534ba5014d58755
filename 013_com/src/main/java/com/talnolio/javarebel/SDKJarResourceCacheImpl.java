/*
 * Hands out one JarFileCache per jar file, keyed by canonical path, from a static map shared by
 * all instances. get takes the jar part of the URL path and unwraps the nested file URL and its
 * percent-escapes. It then looks up or creates the cache while holding both locks.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.support.JarClassResource.JarCache;
import org.zeroturnaround.javarebel.support.JarClassResource.JarCacheManager;

public class SDKJarResourceCacheImpl implements JarCacheManager {
  private static final Map zipFileCache = new HashMap();

  /**
   * Shared monitor guarding zipFileCache, always taken inside the loader monitor.
   */
  private static Long lock = new Long(1);

  static Class selfClass;

  public JarCache get(URL url) {
    // Locks this class's loader, or the system loader when it is the bootstrap loader, so the lock
    // order is loader first, then lock.
    Class contextClass = selfClass == null ? (selfClass = classForName("com.talnolio.javarebel.SDKJarResourceCacheImpl")) : selfClass;
    ClassLoader contextCl = contextClass.getClassLoader();
    if (contextCl == null) {
      contextCl = ClassLoader.getSystemClassLoader();
    }
    synchronized (contextCl) {
      synchronized (lock) {
        try {
          // For jar:file:/a%20b/x.jar!/p/C.class, getPath gives file:/a%20b/x.jar!/p/C.class.
          // Splitting on "!/" keeps file:/a%20b/x.jar, URL.getPath yields /a%20b/x.jar, and
          // URI.getPath decodes that to /a b/x.jar.
          String dir = url.getPath().split("!/")[0];
          try {
            dir = new URL(dir).getPath();
            try {
              // A path that the URI parser rejects, such as one with a raw space, is kept
              // undecoded.
              dir = new URI(dir).getPath();
            } catch (URISyntaxException e) {/* not escaped, used as-is */}
          } catch (MalformedURLException e) {/* ignore */}
          File jarFile = new File(dir);
          JarFileCache jfc = (JarFileCache) zipFileCache.get(jarFile.getCanonicalPath());
          if (jfc == null) {
            jfc = new JarFileCache(jarFile);
            zipFileCache.put(jarFile.getCanonicalPath(), jfc);
          }
          return jfc;
        } catch (IOException e) {
          // The IOException from getCanonicalPath is wrapped in an unchecked RuntimeException.
          throw new RuntimeException(e);
        }
      }
    }
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
