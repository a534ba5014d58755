/*
 * Decides whether a URI is reloadable and builds dynamic-proxy archives whose entries come from
 * class path source directories. isReloadable accepts a URI that maps to a local directory or that
 * has at least one source. createArchive wraps those sources in a PackagedArchive handler behind a
 * proxy of the caller's interface. The handler dispatches by method name alone. For WAR archives,
 * entries are exposed under WEB-INF/classes/ and that prefix is stripped again on lookup.
 */
package org.zeroturnaround.jrebel.glassfish.util;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class ArchiveUtil {

  private static final Logger log = LoggerFactory.getLogger("GlassFish");
  private static final String WEB_INF_CLASSES = "WEB-INF/classes/";

  /**
   * A local directory counts as reloadable without consulting any sources; any exception, such as
   * a URI that cannot become a URL, is logged and yields false.
   */
  public static boolean isReloadable(URI uri) { 
    try {
      File home = ResourceUtil.getFileFromURL(uri.toURL());
      if (home != null && home.isDirectory()) {
        return true;
      }
      // A non-directory URI is reloadable only when at least one class path source is reported for
      // its URL.
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(uri.toURL());
      if (sources == null || sources.length == 0) {             
        return false;
      }
    } catch (Exception e) {
      log.error(uri.toString(), e);
      return false;
    }
    return true;
  }

  /**
   * Returns null when there are no sources or on any exception, so callers must handle null; the
   * proxy uses iazClass's class loader so the interface is visible to it.
   */
  public static Object createArchive(Class<?> iazClass, URI uri, boolean war) {
    try {
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(uri.toURL());
      if (sources == null || sources.length == 0) {             
        return null;
      }
      return Proxy.newProxyInstance(iazClass.getClassLoader(), new Class[]{ iazClass }, new PackagedArchive(uri, war, sources));
    } catch (Exception e) {
      log.error(e);
      return null;
    }
  }

  /**
   * Serves the archive's entries from the rebel.xml class path source directories.
   */
  static class PackagedArchive implements InvocationHandler {

    private final URI uri;
    private final boolean isWar;
    private final RebelSource[] sources;

    public PackagedArchive(URI uri, boolean war, RebelSource[] sources) {
      this.uri = uri;
      this.isWar = war;
      this.sources = sources;
    }

    /**
     * Parameter types are ignored when matching; any method whose name is not one of the five
     * handled ones returns null.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if ("getURI".equals(method.getName())) {
        return uri;
      } else if ("entries".equals(method.getName())) {      
        // The set drops duplicate paths across sources; with isWar true, a source path a/B.class
        // becomes WEB-INF/classes/a/B.class.
        Set entries = new HashSet();
        for (RebelSource source : sources) {
          for (String entry : (Set<String>) source.getAllPaths()) {
            entries.add(isWar ? WEB_INF_CLASSES + entry : entry);
          }
        }
        return Collections.enumeration(entries);
      } else if ("getEntrySize".equals(method.getName())) {
        File file = findEntry((String)args[0]);
        // A missing entry reports size 0 rather than failing.
        return file != null ? file.length() : 0L;
      } else if ("getEntry".equals(method.getName())) {
        File file = findEntry((String)args[0]);
        // The caller gets an open stream and is responsible for closing it.
        return file != null ? new FileInputStream(file) : null;
      } else if ("exists".equals(method.getName())) {
        File file = findEntry((String)args[0]);
        return file != null;
      }
      return null;
    }

    /**
     * WAR names outside WEB-INF/classes/ find nothing, and WEB-INF/classes/a/B.class is looked up
     * as a/B.class; sources are tried in array order and the first existing, accepted file wins.
     */
    private File findEntry(String name) {
      if (isWar) { 
        if (!name.startsWith(WEB_INF_CLASSES)) {
          return null;
        }
        name = name.substring(WEB_INF_CLASSES.length());
      }
      for (RebelSource source : sources) {
        File file = new File(source.getDir(), name);
        if (file.exists() && source.acceptPath(name)) {
          return file;
        }
      }
      return null;
    }
  }
}
