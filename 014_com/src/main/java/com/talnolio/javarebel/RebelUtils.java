package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Utility methods for exceptions, jar files and resources.
 */
public abstract class RebelUtils extends MiscUtil {

  private static final Logger log = LoggerFactory.getLogger("Util");

  /**
   * Log any non-null Throwable and then throw it.
   *
   * @see  #rethrow rethrow()
   */
  public static RuntimeException logAndRethrow(Throwable t) {
    // Never returns normally; the return type lets callers write "throw logAndRethrow(t)".
    log.errorEcho(t);
    return rethrow(t);
  }

  /**
   * Rethrow any non-null Throwable; checked exceptions are wrapped,
   * the target of an InvocationTargetException is rethrown.
   */
  public static RuntimeException rethrow(Throwable self) {
    // Errors and RuntimeExceptions pass through unwrapped; other checked exceptions are wrapped in
    // a RuntimeException.
    if (self instanceof Error) throw (Error)self;
    if (self instanceof RuntimeException) throw (RuntimeException)self;
    // The recursive call always throws, so the target is thrown, not the wrapper. A null target
    // ends up as a RuntimeException with no cause.
    if (self instanceof InvocationTargetException) rethrow(((InvocationTargetException)self).getTargetException());
    throw new RuntimeException(self);
  }

  /**
   * Resolved once at class load; null when this class is not loaded from a jar URL.
   */
  private static final File rebelJar = getJarFileForClass(RebelUtils.class);

  public static File getRebelJarPath() {
    return rebelJar;
  }

  public static File getRebelHomeDir() {
    return (rebelJar == null) ? null : rebelJar.getParentFile();
  }

  /** @return the jar file from which the specified class is loaded. */
  public static File getJarFileForClass(Class<?> clazz) {
    return getJarFileForURL(getUrlForClass(clazz));
  }

  /** @return the URL of the class file of the specified class. */
  public static URL getUrlForClass(Class<?> clazz) {
    ClassLoader loader = clazz.getClassLoader();
    // Bootstrap classes report a null loader; the system loader is used instead, and the static
    // system lookup if that is null too.
    if (loader == null) {
      loader = getSystemClassLoader();
    }
    // Example: "java.lang.String" becomes "java/lang/String.class".
    String n = clazz.getName().replace('.', '/') + ".class";
    return (loader == null)
      ? ClassLoader.getSystemResource(n)
      : loader.getResource(clazz.getName().replace('.', '/') + ".class");
  }

  /** @return the jar file from which the specified resource is loaded. */
  public static File getJarFileForURL(URL url) {
    // Null and non-jar URLs, such as class directories, give null.
    return (url != null && ResourceUtils.isJarURL(url)) ? ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url)) : null;
  }

  public static String getJarNameForClass(Class<?> clazz) {
    File jar = getJarFileForClass(clazz);
    return (jar == null) ? null : jar.getName();
  }

  public static String getJarNameForURL(URL url) {
    File jar = getJarFileForURL(url);
    return (jar == null) ? null : jar.getName();
  }

  public static String getPackageName(Class<?> clazz) {
    return getPackageName(clazz.getName());
  }
  public static String getPackageName(String className) {
    int i = className.lastIndexOf('.');
    // Default-package names give "": "Foo" gives "", and "a.b.C" gives "a.b".
    return (i == -1) ? "" : className.substring(0, i);
  }

  /**
   * Access the resource specified with given URL by trying to open it.
   *
   * @param url URL string pointing to the resource to access.
   * @return    True if the resource exists and is accessible, false otherwise.
   */
  public static boolean urlResourceExists(URL url) {
    URLConnection conn = null;
    try {
      conn = url.openConnection();
      // disable URL connection caching
      conn.setUseCaches(false);
      // Opening the stream is the existence test; any IOException means false. Other exceptions
      // propagate.
      conn.getInputStream();
    } catch (IOException e) {
      return false;
    } finally {
      // explicitly clean URL connection resources
      try {
        if (conn != null) {
          // The stream is fetched again only to close it; a failure to close is ignored and the
          // result stays true.
          conn.getInputStream().close();
        }
      } catch (IOException ignore) {
      }
    }
    return true;
  }

}
