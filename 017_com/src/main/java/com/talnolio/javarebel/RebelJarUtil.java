/*
 * Static helpers that find the jar a class was loaded from, derive package and jar names, probe
 * URL resources and turn checked throwables into unchecked ones. The jar holding this class is
 * resolved once, when the class loads, and both getRebelJarPath and getRebelHomeDir read that
 * stored value.
 */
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

public abstract class RebelJarUtil extends MiscUtil {

  private static final Logger log = LoggerFactory.getLogger("Util");

  /**
   * Null when this class was not loaded from a jar URL, for example when it comes from a classes
   * directory; getRebelHomeDir then returns null too.
   */
  private static final File rebelJar = getJarFileForClass(RebelJarUtil.class);

  public static RuntimeException logAndRethrow(Throwable t) {
    log.errorEcho(t);
    return rethrow(t);
  }

  /**
   * Never returns normally, and the return type lets callers write throw rethrow(e). Errors and
   * RuntimeExceptions are thrown as they are, an InvocationTargetException is unwrapped to its
   * target by recursion, and anything else is wrapped in a RuntimeException.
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

  public static File getRebelJarPath() {
    return rebelJar;
  }

  public static File getRebelHomeDir() {
    if (rebelJar == null) {
      return null;
    }
    return rebelJar.getParentFile();
  }

  /**
   * Get Jar file to which the given class belongs.
   *
   * @param cls The class.
   * @return Owning Jar file.
   */
  public static File getJarFileForClass(Class cls) {
    URL url = getUrlForClass(cls);
    return getJarFileForURL(url);
  }

  public static URL getUrlForClass(Class cls) {
    String className = cls.getName();

    // Bootstrap-loaded classes have a null loader, so the system loader is tried; if that is null
    // as well, ClassLoader.getSystemResource looks up the resource.
    ClassLoader cl = cls.getClassLoader();
    if (cl == null) {
      cl = getSystemClassLoader();
    }

    String resource = className.replace('.', '/') + ".class";
    if (cl == null) {
      return ClassLoader.getSystemResource(resource);
    } else {
      resource = className.replace('.', '/') + ".class";
      return cl.getResource(resource);
    }
  }

  public static File getJarFileForURL(URL url) {
    // If it's a Jar URL, return the owning Jar, null otherwise.
    if (url != null && ResourceUtils.isJarURL(url)) {
      URL jarUrl = ResourceUtils.extractJarFileURL(url);
      return ResourceUtils.getFile(jarUrl);
    }
    return null;
  }

  public static String getJarNameForClass(Class cls) {
    File jar = getJarFileForClass(cls);
    if (jar == null) {
      return null;
    }
    return jar.getName();
  }

  public static String getJarNameForURL(URL url) {
    File file = getJarFileForURL(url);
    return file == null ? null : file.getName();
  }

  public static String getPackageName(Class cls) {
    String className = cls.getName();
    return getPackageName(className);
  }

  /**
   * Returns the text before the last dot, so "a.b.C" gives "a.b", and a class in the default
   * package gives an empty string.
   */
  public static String getPackageName(String className) {
    int dotIndex = className.lastIndexOf('.');
    if (dotIndex == -1) {
      return "";
    }
    return className.substring(0, dotIndex);
  }

  /**
   * Reports whether the URL can be opened for reading with caching off. Any IOException counts as
   * missing, and the stream is closed afterwards with close failures ignored.
   */
  public static boolean urlResourceExists(URL url) {
    URLConnection con = null;
    try {
      con = url.openConnection();
      con.setUseCaches(false);
      con.getInputStream();
    } catch (IOException e) {
      return false;
    } finally {
      try {
        if (con != null) {
          con.getInputStream().close();
        }
      } catch (IOException e) {
        // ignore
      }
    }
    return true;
  }
}
