package com.talnolio.javarebel;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassResourceSource;

/**
 * Utility class for things associated with classloaders reload aware.
 */
public class RebelClassLoaders {

  /**
   * Only records membership. The adapter refers to its loader, so it is kept in the loader's own
   * state under "RebelClassloader"; as a value here it would keep the weak key alive.
   */
  private static final Map CUSTOM_CLS = new WeakHashMap();

  private static final Map CUSTOM_CLS_FACTORIES = new HashMap();

  /**
   * Registers class loaders that don't implement rebel interfaces to be reload-aware.
   */
  public static void registerRebelClassLoader(URLClassLoader cl) {
    // Registering the same loader again replaces its earlier adapter.
    ClassLoaderStates.put3(cl, "RebelClassloader", new RebelClassLoaderAdapter(cl));
    CUSTOM_CLS.put(cl, Boolean.TRUE);
  }

  public static void registerRebelClassLoader(ClassLoader cl, ClassResourceSource customSource) {
    ClassLoaderStates.put3(cl, "RebelClassloader", new RebelClassLoaderAdapter(cl, customSource));
    CUSTOM_CLS.put(cl, Boolean.TRUE);
  }

  /**
   * Checks if given classloader can be considered as rebel classloader.
   */
  public static boolean isRebelClassLoader(ClassLoader cl) {
    return getRebelClassLoader(cl) != null;
  }

  /**
   * Returns the rebel runtime of the given classloader, or null if it is not
   * reload-aware.
   */
  public static RebelRuntime getRebelRuntime(ClassLoader cl) {
    // Null when the loader is neither a RebelHost nor registered here.
    RebelHost host = getRebelClassLoader(cl);
    if (host == null) {
      return null;
    }
    return host.getRebelRuntime();
  }

  public static RebelRuntime getRebelRuntime(Class clazz) {
    // Uses the class's defining loader, so classes of one loader share a runtime.
    RebelHost host = getRebelClassLoader(clazz.getClassLoader());
    if (host == null) {
      return null;
    }
    return host.getRebelRuntime();
  }
  
  /**
   * Returns reload-aware adapter for classloaders that don't implement interface
   * directly.
   */
  public static RebelHost getRebelClassLoader(ClassLoader cl) {
    // A loader implementing RebelHost is returned directly and never looked up in the registry,
    // even if registered.
    if (cl instanceof RebelHost) {
      return (RebelHost)cl;
    }
    if (CUSTOM_CLS.containsKey(cl)) {
      return (RebelHost)ClassLoaderStates.get(cl, "RebelClassloader");
    }
    return null;
  }
}
