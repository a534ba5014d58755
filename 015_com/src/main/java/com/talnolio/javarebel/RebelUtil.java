/*
 * Static helpers that rethrow exceptions so callers can write throw rethrow(e), and that locate
 * the jar and home directory this class was loaded from. They also derive package names and probe
 * whether a URL can be opened. resetSystemClassLoader rebuilds the system class loader through
 * private ClassLoader fields and sun.misc.Launcher.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public abstract class RebelUtil extends MiscUtil {
  public static RuntimeException logAndRethrow(Throwable t) {
    LoggerHolder.LOG.errorEcho(t);
    return rethrow(t);
  }

  /**
   * Never returns normally. Errors and runtime exceptions are thrown as they are, and an
   * InvocationTargetException is unwrapped with its target handled the same way. Any other checked
   * exception is wrapped in RuntimeException.
   */
  public static RuntimeException rethrow(Throwable t) {
    if (t instanceof Error) {
      throw (Error) t;
    }
    if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    }
    if (t instanceof InvocationTargetException) {
      rethrow(((InvocationTargetException) t).getTargetException());
    }
    throw new RuntimeException(t);
  }

  /**
   * Throws the given throwable as is, even when it is a checked exception.
   */
  public static void rethrowChecked(Throwable t) {
    rethrowInternal(t);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T rethrowInternal(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Set when the class is initialized. It is null when RebelUtil was not loaded from a jar URL,
   * and getRebelHomeDir then returns null too.
   */
  private static final File rebelJar = getJarFileForClass(RebelUtil.class);

  public static File getRebelJarPath() {
    return rebelJar;
  }

  public static File getRebelHomeDir() {
    return rebelJar == null ? null : rebelJar.getParentFile();
  }

  public static File getJarFileForClass(Class<?> cls) {
    return getJarFileForURL(getUrlForClass(cls));
  }

  public static URL getUrlForClass(Class<?> cls) {
    ClassLoader cl = cls.getClassLoader();
    if (cl == null) {
      cl = getSystemClassLoader();
    }
    // java.lang.String gives java/lang/String.class. A class from the bootstrap loader is looked
    // up through the system loader, or through ClassLoader.getSystemResource when that loader is
    // null.
    String clsFile = cls.getName().replace('.', '/') + ".class";
    return cl == null ? ClassLoader.getSystemResource(clsFile) : cl.getResource(clsFile);
  }

  public static File getJarFileForURL(URL url) {
    if (url != null && ResourceUtils.isJarURL(url)) {
      return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url));
    }
    return null;
  }

  public static String getJarNameForURL(URL url) {
    File jarFile = getJarFileForURL(url);
    return jarFile == null ? null : jarFile.getName();
  }

  public static String getPackageName(Class<?> cls) {
    return getPackageName(cls.getName());
  }

  public static String getPackageName(String clsName) {
    // a.b.C gives a.b, and a name with no dot gives the empty string.
    int dot = clsName.lastIndexOf('.');
    if (dot == -1) {
      return "";
    }
    return clsName.substring(0, dot);
  }

  public static boolean urlResourceExists(URL url) {
    InputStream in = null;
    try {
      // Caching is turned off so the probe opens the resource itself. Only an IOException counts
      // as missing, and the stream is closed in every case.
      URLConnection conn = url.openConnection();
      conn.setUseCaches(false);
      in = conn.getInputStream();
    } catch (IOException e) {
      return false;
    } finally {
      StreamUtil.closeQuietly(in);
    }
    return true;
  }

  public static void resetSystemClassLoader() {
    try {
      // Clearing the property first keeps the rebuilt loader from being a custom class. Resetting
      // sclSet and scl and installing a new Launcher lets the final getSystemClassLoader call
      // create the loader again. Any Throwable, such as a missing sun.misc.Launcher, is only
      // logged.
      System.clearProperty("java.system.class.loader");
      Field sclSet = ClassLoader.class.getDeclaredField("sclSet");
      Field scl = ClassLoader.class.getDeclaredField("scl");
      Class lClass = Class.forName("sun.misc.Launcher");
      Field launcher = lClass.getDeclaredField("launcher");
      sclSet.setAccessible(true);
      scl.setAccessible(true);
      launcher.setAccessible(true);
      sclSet.set(null, false);
      scl.set(null, null);
      Object appLauncher = lClass.newInstance();
      launcher.set(null, appLauncher);
      getSystemClassLoader();
    } catch (Throwable e) {
      LoggerHolder.LOG.error("failed to reset system class loader", e);
    }
  }

  public static boolean isObfuscated() {
    // a class name without "Misc" means the class has been renamed
    return !RebelUtil.class.getName().contains("Misc");
  }
}
