/*
 * Finds resources inside named modules by reflection on java.lang.Module and
 * java.lang.ModuleLayer. The static initializer maps every package of each module in the boot
 * layer to that module, and records the module of this class as a fallback. findModule turns a
 * resource path into a package name and looks it up. getResourceStream and getResourceUrl then
 * call Module.getResourceAsStream on that module; the URL form also builds a jrt address from the
 * module name. Any reflection failure in the initializer is rethrown as a RuntimeException, so
 * loading this class fails.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A implementation of the resource locator that uses JDK9
 * reflection code to locate resources, so that they can work
 * on the new module system.
 */
class Jdk9ResourceLocator {

  private static final Map<String, Object> moduleByPackage;
  private static final Method getResourceAsStreamMethod;
  private static final Method getNameMethod;
  private static final Object bootModule;

  static {
    // This reflection ridden code will fail unless it's run on the Java 9 runtime, but this class
    // should only be reachable by executing on that platform.
    Method getResourceAsStreamMethodLocal;
    Method getNameMethodLocal;
    Object bootMod;
    Map moduleByPackageLocal;
    try {
      Class<?> clazzModule = Class.forName("java.lang.Module");
      Class<?> clazzLayer = Class.forName("java.lang.ModuleLayer");
      getResourceAsStreamMethodLocal = clazzModule.getDeclaredMethod("getResourceAsStream", String.class);
      getNameMethodLocal = clazzModule.getDeclaredMethod("getName");

      Method getPackages = clazzModule.getDeclaredMethod("getPackages");
      Method getBoot = clazzLayer.getDeclaredMethod("boot");
      Method getModules = clazzLayer.getDeclaredMethod("modules");
      Method getModuleMethod = Class.class.getDeclaredMethod("getModule");
      // This is the module this class belongs to, which findModule uses when no package matches.
      bootMod = getModuleMethod.invoke(Jdk9ResourceLocator.class);
      Set<?> modules = (Set<?>) getModules.invoke(getBoot.invoke(null));

      moduleByPackageLocal = new HashMap();
      for (Object module : modules) {
        // A package seen again overwrites the earlier entry, so each package maps to exactly one
        // module.
        Set<String> packages = (Set<String>) getPackages.invoke(module);

        for (String pack : packages) {
          moduleByPackageLocal.put(pack, module);
        }
      }
    } catch (final Throwable t) {
      throw new RuntimeException(t);
    }
    moduleByPackage = Collections.unmodifiableMap(moduleByPackageLocal);
    getResourceAsStreamMethod = getResourceAsStreamMethodLocal;
    getNameMethod = getNameMethodLocal;
    bootModule = bootMod;
  }

  private Jdk9ResourceLocator() {
    // not to be constructed
  }

  /**
   * Strips a leading slash, takes the text before the last slash and swaps slashes for dots, so
   * /java/lang/Object.class gives package java.lang. A name with no slash, such as a.txt, or an
   * unknown package falls back to this class's module.
   */
  static Object findModule(String resourceName) {
    if (resourceName.startsWith("/")) {
      resourceName = resourceName.substring(1);
    }
    int sepIndex = resourceName.lastIndexOf('/');
    Object module = null;

    if (sepIndex > -1) {
      String packageName = resourceName.substring(0, sepIndex).replace('/', '.');

      module = moduleByPackage.get(packageName);
    }

    if (module == null) {
      module = bootModule;
    }
    return module;
  }

  public static URL getResourceUrl(String resourceName) {
    if (resourceName.startsWith("/")) {
      resourceName = resourceName.substring(1);
    }
    Object module = findModule(resourceName);

    try {
      // Module.getResourceAsStream returns null when the module has no such resource. The stream
      // is opened only to test that the resource exists, and is closed at once.
      InputStream is = (InputStream) getResourceAsStreamMethod.invoke(module, resourceName);

      if (is == null) {
        return null;
      }
      is.close();
      // For java/lang/Object.class in module java.base this builds
      // jrt:/java.base/java/lang/Object.class. Any exception, including a malformed URL or a
      // reflection failure, gives null.
      return new URL("jrt:/" + getNameMethod.invoke(module) + "/" + resourceName);
    } catch (Exception e) {
      return null;
    }
  }

  public static InputStream getResourceStream(String resourceName) {
    if (resourceName.startsWith("/")) {
      resourceName = resourceName.substring(1);
    }
    Object module = findModule(resourceName);

    try {
      // Unlike getResourceUrl, failures here are rethrown rather than turned into null. The caller
      // owns the returned stream and must close it.
      return (InputStream) getResourceAsStreamMethod.invoke(module, resourceName);
    } catch (final Throwable t) {
      throw new RuntimeException(t);
    }
  }
}
