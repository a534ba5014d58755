package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

/**
 * Per servlet context, the tag library jars of the web application and the rebel.xml directories
 * that hold their exploded contents. The code that JspCompilationContextCBP adds registers both
 * for each tag library URI and reads the directory back for a jar.
 */
public class ExplodedTagLibraryUtil {

  private static final Map<Object, ExplodedTagLibraryUtil> instances = new WeakHashMap<Object, ExplodedTagLibraryUtil>();

  /** Tag library URI to the jar file it comes from. */
  private final Map<String, File> jars = new HashMap<String, File>();
  /** Tag library URI to the directory that holds the exploded jar. */
  private final Map<String, File> dirs = new HashMap<String, File>();

  public static ExplodedTagLibraryUtil getInstance(Object servletContext) {
    synchronized (instances) {
      ExplodedTagLibraryUtil result = instances.get(servletContext);
      if (result == null) {
        result = new ExplodedTagLibraryUtil();
        instances.put(servletContext, result);
      }
      return result;
    }
  }

  /**
   * True once the jar of the URI is registered.
   */
  public synchronized boolean hasJarURI(String uri) {
    return jars.containsKey(uri);
  }

  public synchronized void register(String uri, File dir) {
    dirs.put(uri, dir);
  }

  public synchronized void register(String uri, String jarPath) {
    jars.put(uri, new File(jarPath).getAbsoluteFile());
  }

  /**
   * The exploded directory of the jar, or null when it has none.
   */
  public File getDirectory(JarFile jarFile) {
    return getDirectory(new File(jarFile.getName()));
  }

  /**
   * The exploded directory of the jar at the file URL, or null when it has none.
   */
  public File getDirectory(URL jarUrl) {
    if (jarUrl == null || !"file".equals(jarUrl.getProtocol())) {
      return null;
    }
    File jar;
    try {
      jar = new File(jarUrl.toURI());
    }
    catch (URISyntaxException e) {
      jar = new File(jarUrl.getPath());
    }
    catch (IllegalArgumentException e) {
      jar = new File(jarUrl.getPath());
    }
    return getDirectory(jar);
  }

  private synchronized File getDirectory(File jar) {
    File absoluteJar = jar.getAbsoluteFile();
    for (Iterator<Map.Entry<String, File>> i = jars.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry<String, File> entry = i.next();
      if (entry.getValue().equals(absoluteJar)) {
        File dir = dirs.get(entry.getKey());
        if (dir != null) {
          return dir;
        }
      }
    }
    return null;
  }
}
