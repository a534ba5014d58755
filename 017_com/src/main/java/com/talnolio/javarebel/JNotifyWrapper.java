/*
 * Initialization runs once in the static block; callers check isAvailable before using watches.
 * Every JNotify call goes through invoke. An IOException thrown inside JNotify becomes a logged -1
 * or false. Other reflective failures are logged and give null, which the callers turn into the
 * same results.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

/*
 * Loads JNotify from the rebel jar through its own class loader and calls it
 * via reflection.
 */
public class JNotifyWrapper {

  /**
   * Set by initialize; FileChangeListenerProxy uses both to build proxies in JNotify's loader.
   */
  private static Class listenerClass;
  private static ClassLoader loader;

  private static Method addWatchMethod;
  private static Method removeWatchMethod;

  /**
   * Set true only after initialize completes without throwing.
   */
  private static boolean available = false;

  /**
   * Class objects resolved lazily through classForName and kept for later calls.
   */
  static Class stringClass;
  static Class fileChangeListenerClass;

  static {
    try {
      initialize();
      available = true;

    } catch (Throwable e) {
      LoggerFactory.getInstance().log("Failed to initialize JNotify");
      LoggerFactory.getInstance().error(e);
    }
  }

  public static boolean isAvailable() {
    return available;
  }

  private static void initialize() throws Exception {
    File f = ClassPathUtil.getRebelJarPath();
    // Points inside the rebel jar at the nested JNotify jar, for example
    // "jar:file:/opt/r.jar!/jnotify/...".
    URL u = new URL("jar:" + f.toURI().toURL() + "!/"
        + "jnotify" + "/" + "jnotify-0.93.jar");
    loader = new JNotifyClassLoader(u);

    // Passing true runs JNotify's static initialization now, so a native loading failure surfaces
    // here and leaves the wrapper unavailable.
    Class cl = Class
        .forName("net.contentobjects.jnotify.JNotify", true, loader);
    listenerClass = Class.forName("net.contentobjects.jnotify.JNotifyListener",
        true, loader);

    addWatchMethod = cl.getDeclaredMethod(
        "addWatch",
        new Class[] { stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
            int.class, boolean.class, listenerClass });
    addWatchMethod.setAccessible(true);

    removeWatchMethod = cl.getDeclaredMethod("removeWatch", new Class[] { int.class });
    removeWatchMethod.setAccessible(true);
  }

  /**
   * Returns JNotify's watch id, or -1 when the call fails. Each call wraps the listener in a new
   * proxy.
   */
  public static int addWatch(String directory, int watchMask,
      boolean watchSubtree, FileChangeListener listener) {
    try {
      Integer id = (Integer) invoke(
          addWatchMethod,
          null, // static
          new Object[] { directory, new Integer(watchMask),
              Boolean.valueOf(watchSubtree),
              FileChangeListenerProxy.create(listener) });
      return id == null ? -1 : id.intValue();
    } catch (IOException e) {
      LoggerFactory.getInstance().log("Failed to add watch for '" + directory + "'");
      LoggerFactory.getInstance().error(e);
      return -1;
    }
  }

  /**
   * Returns JNotify's result, or false when the call fails or returns nothing.
   */
  public static boolean removeWatch(int watchID) {
    try {
      Boolean b = (Boolean) invoke(removeWatchMethod, null, // static
          new Object[] { new Integer(watchID) });
      return b == null ? false : b.booleanValue();
    } catch (IOException e) {
      LoggerFactory.getInstance().log("Failed to remove watch " + watchID);
      LoggerFactory.getInstance().error(e);
      return false;
    }
  }

  /**
   * Only an IOException thrown by the target is rethrown. Argument, access and other target errors
   * are logged and give null.
   */
  private static Object invoke(Method method, Object param, Object[] args)
      throws IOException {
    try {
      return method.invoke(param, args);

    } catch (IllegalArgumentException e) {
      LoggerFactory.getInstance().error(e);

    } catch (IllegalAccessException e) {
      LoggerFactory.getInstance().error(e);

    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        throw (IOException) cause;
      } else {
        LoggerFactory.getInstance().error(e);
      }
    }
    return null;
  }

  /**
   * Turns a missing class into NoClassDefFoundError, so callers need not handle a checked
   * exception.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);

    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  static ClassLoader getLoader() {
    return loader;
  }

  static Class getListenerClass() {
    return listenerClass;
  }

}
