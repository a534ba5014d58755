/*
 * Turns a jar entry URL into a JarClassResource. One JarCache is shared per jar file through a
 * static map keyed by canonical path, so differently spelled URLs for the same jar reuse one
 * cache. Lookup and insert run under two locks taken in order: first the class loader of this
 * class, or the system loader when that is null, then a static lock object.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Central cache of the Jar files backing {@link org.zeroturnaround.javarebel.ClassResource} instances.
 *
 * TODO: The bytes of the classes are deflated -- every getBytes() call inflates.
 */
public class JarResourceCache {

  private static final Map zipFileCache     = new HashMap();
  private static Long lock = new Long(1);

  public static JarClassResource get(URL fileurl) {
    ClassLoader cl;
    Class c = jarResourceCacheClass == null ? (jarResourceCacheClass = classForName("org.zeroturnaround.javarebel.support.JarResourceCache")) : jarResourceCacheClass;
    if ((cl = c.getClassLoader()) == null){
      cl = ClassLoader.getSystemClassLoader();
    }
    synchronized(cl) {
      synchronized(lock) {
        try {
          String path = fileurl.getPath();

          // The path must contain "!/". For file:/x/lib.jar!/com/A.class the parts are
          // file:/x/lib.jar and com/A.class; without the separator, reading the second part
          // throws.
          String[] pathParts = path.split("!/");
          String zipPath = pathParts[0];

          try {
            // Strips an inner file: scheme; a part that does not parse as a URL is kept as it is.
            zipPath = new URL(zipPath).getPath();
          } catch (MalformedURLException e) {
          }
          zipPath = URLDecoder.decode(zipPath.replace("+", "%2B"), "UTF-8");

          File zipFile = new File(zipPath);

          String className = pathParts[1];

          // Get zip from cache
          JarCache cachedZip = (JarCache) zipFileCache.get(zipFile.getCanonicalPath());
          if (cachedZip == null) {
            cachedZip = new JarCache(zipFile);
            // The canonical path is computed again for the key, matching the lookup above.
            zipFileCache.put(zipFile.getCanonicalPath(), cachedZip);
          }

          return new JarClassResource(cachedZip, fileurl, className);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  static Class jarResourceCacheClass;
  /**
   * A missing class is rethrown as NoClassDefFoundError.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
