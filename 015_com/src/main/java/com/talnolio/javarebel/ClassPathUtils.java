package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Generic class and ClassLoader utilities
 * 
 */
public abstract class ClassPathUtils extends MiscUtil {

  /**
   * Due to type inference, if used as
   * <pre>{@code
   *   throw logAndRethrow(t);
   * }</pre>
   * the sole purpose of the return type is to assure the Java compiler
   * that there's a <i>jump</i> in the control flow. The outer throw is
   * never reached at runtime.
   */
  public static RuntimeException logAndRethrow(Throwable ex) {
    LogHolder.logger.errorEcho(ex);
    return rethrow(ex);
  }

  public static RuntimeException rethrow(Throwable ex) {
    if (ex instanceof Error) throw (Error)ex;
    if (ex instanceof RuntimeException) throw (RuntimeException)ex;
    // The recursive call always throws, so the target exception is rethrown unwrapped and the line
    // below is never reached for it.
    if (ex instanceof InvocationTargetException) rethrow(((InvocationTargetException)ex).getTargetException());
    throw new RuntimeException(ex);
  }

  public static void rethrowChecked(Throwable t) {
    // Throws t unchanged without declaring it, even when it is checked. The generic cast is erased
    // at runtime, so nothing converts or wraps it.
    rethrowInternal(t);
  }
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T rethrowInternal(Throwable t) throws T {
    throw (T)t;
  }

  /**
   * Resolved once, at class initialization; it is null when this class was not loaded from a jar.
   */
  private static final File rebelJar = getJarFileForClass(ClassPathUtils.class);

  /** The jar file that contains this class, resolved once. */
  public static File getRebelJarPath() {
    return rebelJar;
  }

  /** 
   * Returns the jar file for the given class if it exists and it is a jar file.
   * Otherwise returns null.
   */
  public static File getJarFileForClass(Class<?> clazz) {
    return getJarFileForURL(getUrlForClass(clazz));
  }

  /**
   * Returns the URL for the given class.
   * The URL may be a file URL or a jar URL.
   */
  public static URL getUrlForClass(Class<?> clazz) {
    ClassLoader classLoader = clazz.getClassLoader();
    if (classLoader == null) {
      // Bootstrap class: fall back to the system class loader
      classLoader = getSystemClassLoader();
      if (classLoader.getClass().getClassLoader() != null) {
        // Prefer the loader that loaded the system class loader's own class
        classLoader = classLoader.getClass().getClassLoader();
      }
    }
    String resourceName = clazz.getName().replace('.', '/') + ".class";
    URL url = classLoader.getResource(resourceName);
    if (url == null) {
      // If the chosen class loader cannot see the resource, the system class loader is tried. null
      // is returned when neither finds it.
      url = ClassLoader.getSystemResource(resourceName);
    }
    return url;
  }

  public static File getJarFileForURL(URL url) {
    if (url != null && ResourceUtils.isJarURL(url)) {
      return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url));
    }
    return null;
  }

  /**
   * @param fqn e.g. "foo.bar.Baz"
   * @return FQN of the package of the given class, e.g. "foo.bar" or "" if no package
   */
  public static String getPackageName(String fqn) {
    int i = fqn.lastIndexOf('.');
    return i == -1 ? "" : fqn.substring(0, i);
  }

  public static boolean urlResourceExists(URL url) {
    InputStream is = null;
    try {
      URLConnection connection = url.openConnection();
      // Caching is turned off so the check opens a fresh connection instead of reusing a cached
      // one.
      connection.setUseCaches(false);
      is = connection.getInputStream();
    } catch (IOException ex) {
      // Any IOException while opening means the resource counts as missing; errors on close are
      // ignored.
      return false;
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException ex) {
      }
    }
    return true;
  }

  public static boolean isObfuscated() {
    // True unless the name of this class contains "Misc".
    return !ClassPathUtils.class.getName().contains("Misc");
  }
}
