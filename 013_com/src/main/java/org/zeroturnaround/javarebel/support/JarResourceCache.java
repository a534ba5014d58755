package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Small cache of per-jar entry metadata, keyed by the canonical path of the jar file.
 */
public class JarResourceCache {
  /** Map from file path to cache */
  private final static Map zipFileCache = new HashMap();
  private static Long lock = new Long(1);

  /**
   * Returns the one JarCache for the jar that contains the URL.
   */
  static JarCache get(URL url) {
    ClassLoader classLoader = JarResourceCache.class.getClassLoader();
    if (classLoader == null) {
      classLoader = ClassLoader.getSystemClassLoader();
    }
    // Both monitors are always taken in the same order: class loader first, then lock.
    synchronized(classLoader) {
      synchronized(lock) {
        try {
          String urlPath = url.getPath();
          // Keep only the part before the first !/ separator.
          urlPath = urlPath.split("!/")[0];
          try {
            URL tmp = new URL(urlPath);
            // The remaining part may itself be a URL; use its path.
            urlPath = tmp.getPath();
          } catch (MalformedURLException e) { }
          urlPath = URLDecoder.decode(urlPath.replace("+", "%2B"), "UTF-8");
          File file = new File(urlPath);
          // Canonical paths make different spellings of the same jar share one cache.
          JarCache cache = (JarCache) zipFileCache.get(file.getCanonicalPath());
          if (cache == null) {
            cache = new JarCache(file);
            zipFileCache.put(file.getCanonicalPath(), cache);
          }
          return cache;
        } catch (IOException e) {
          throw new RuntimeException(e);
        }        
      }
    }
  }  
}
