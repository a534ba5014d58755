/*
 * Connects Weld scanning to JRebel sources through a per-thread BdaClasspathManager that enterScan
 * sets and exitScan clears. scanClasses, addPath and hasChangeablePaths read that manager, so they
 * belong between those two calls on the same thread. scanClasses registers file directories and
 * rebel classpath sources with the manager and returns class names built from their .class paths.
 * findBeansXml looks for beans.xml in rebel web or classpath sources, and getURLInvocationHandler
 * builds a proxy handler that answers only getURL.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Helper class for bridging Weld2Plugin with WELD 2 source classes.
 */
public class WlpUtil {

  /**
   * Each thread sees its own manager, and null outside a scan.
   */
  private static final ThreadLocal<BdaClasspathManager> context = new ThreadLocal<BdaClasspathManager>();

  /**
   * Scans the given urls for class names using the current thread's classpath manager.
   *
   * @param urls urls to scan
   * @return class names found, empty when no scan is in progress
   */
  public static Set<String> scanClasses(Collection<URL> urls) {
    BdaClasspathManager bdaClasspathManager = context.get();
    if (bdaClasspathManager == null) {
      // Outside a scan nothing is registered and the caller gets an immutable empty set.
      return Collections.emptySet();
    }
    return scanClasses(bdaClasspathManager, urls);
  }

  /**
   * Expects enterScan on this thread whenever the class loader has rebel sources, because each
   * source is passed to the current manager.
   */
  public static void addPath(ClassLoader cl) {
    BdaClasspathManager bdaClasspathManager = context.get();
    RebelSource[] sources = IntegrationFactory.getInstance().getRebelSources(cl);
    if (sources != null) {
      for (RebelSource rs : sources) {
        bdaClasspathManager.addDir(rs);
      }
    }
  }

  public static void enterScan(BdaClasspathManager bdaClasspathManager) {
    context.set(bdaClasspathManager);
  }

  /**
   * After this, scanClasses returns an empty set and hasChangeablePaths returns false on this
   * thread.
   */
  public static void exitScan() {
    context.set(null);
  }

  public static BdaClasspathManager getBdaClasspathManager() {
    return context.get();
  }

  public static boolean hasChangeablePaths() {
    BdaClasspathManager bdaClasspathManager = context.get();
    if (bdaClasspathManager == null) {
      return false;
    }
    return bdaClasspathManager.hasChangeablePaths();
  }

  private static Set<String> scanClasses(BdaClasspathManager bdaClasspathManager, Collection<URL> urls) {
    Set<String> result = new HashSet<String>();
    for (URL u : urls) {
      // URLs containing ".overlay" are skipped entirely: not registered and not scanned.
      if (u.toString().indexOf(".overlay") != -1) {
        continue;
      }
      // Add proper paths for liveupdate
      if (ResourceUtils.isFileURL(u)) {
        File f = ResourceUtils.getFile(u);
        if (f.isDirectory()) {
          bdaClasspathManager.addDir(f);
        }
      }
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(u);
      if (sources != null) {
        for (RebelSource rs : sources) {
          bdaClasspathManager.addDir(rs);
          Set<String> paths = rs.getAllPaths();
          // Class names come only from rebel sources; the set keeps one entry for a class found in
          // several sources.
          result.addAll(filterClasses(paths));
        }
      }
    }
    return result;
  }

  private static final String CLASS_EXT = ".class";

  /**
   * Example: "com/acme/Foo.class" becomes "com/acme/Foo" and then "com.acme.Foo"; "a/B$C.class"
   * keeps the dollar as "a.B$C"; "META-INF/beans.xml" is dropped.
   */
  private static Set<String> filterClasses(Set<String> paths) {
    Set<String> result = new HashSet<String>();
    for (String s : paths) {
      if (!s.endsWith(CLASS_EXT)) {
        continue;
      }
      s = s.substring(0, s.length() - CLASS_EXT.length());
      s = s.replace('/', '.');
      result.add(s);
    }
    return result;
  }

  /**
   * Looks up beans.xml in the rebel sources of the given urls.
   *
   * @param urls urls of the archive
   * @param isWar whether web sources should be searched instead of classpath sources
   * @return url of the first existing beans.xml, or null
   * @throws MalformedURLException
   */
  public static URL findBeansXml(Collection<URL> urls, boolean isWar) throws MalformedURLException {
    for (URL u : urls) {
      if (u.toString().indexOf(".overlay") != -1) {
        continue;
      }
      File f = null;
      if (isWar) {
        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(u);
        if (sources != null) {
          for (RebelSource rs : sources) {
            if (rs.acceptPath("WEB-INF/beans.xml")) {
              f = new File(rs.getDir(), "WEB-INF/beans.xml");
              if (f.exists()) {
                return f.toURI().toURL();
              }
            }
            if (rs.acceptPath("WEB-INF/classes/META-INF/beans.xml")) {
              f = new File(rs.getDir(), "WEB-INF/classes/META-INF/beans.xml");
              if (f.exists()) {
                return f.toURI().toURL();
              }
            }
          }
        }
      } else {
        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(u);
        if (sources != null) {
          for (RebelSource rs : sources) {
            if (rs.acceptPath("META-INF/beans.xml")) {
              f = new File(rs.getDir(), "META-INF/beans.xml");
              if (f.exists()) {
                return f.toURI().toURL();
              }
            }
          }
        }
      }
    }
    return null;
  }

  public static InvocationHandler getURLInvocationHandler(final URL u) {
    return new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Any other method, including those from Object, returns null.
        if ("getURL".equals(method.getName())) {
          return u;
        }
        return null;
      }
    };
  }
}
