/*
 * Answers whether an internal class name such as "java/util/List" is a known interface or final
 * class for a loader. Queries check the static boot sets first, then the per-loader
 * LoaderClassCache that cacheFor finds or creates. Registration always writes to the loader cache.
 * Only "java/" names registered with a null loader also go into the boot sets.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ClassHierarchyUtil {
  
  private static final Set<String> bootInterfaces;
  private static final Set<String> bootFinalClasses;

  /**
   * Matches names that end in a dollar sign followed only by digits, with a non-dollar character
   * before it. So "a/B$1" matches, while "a/B$Inner" and "a/B$$1" do not.
   */
  private static final Pattern innerClassPattern = Pattern.compile(".*[^$]\\$(\\d+)");
  
  static {
    bootInterfaces = CollectionUtil.synchronizedSet(new HashSetBase<String>());
    bootFinalClasses = CollectionUtil.synchronizedSet(new HashSetBase<String>());
  }

  public static boolean isKnownInterface(ClassLoader loader, String internalName) {
    if (bootInterfaces.contains(internalName))
      return true;
    LoaderClassCache cache = cacheFor(loader);
    return cache.isInterface(internalName);
  }
  
  public static boolean isKnownFinalClass(ClassLoader loader, String internalName) {
    if (bootFinalClasses.contains(internalName))
      return true;
    LoaderClassCache cache = cacheFor(loader);
    return cache.isFinalClass(internalName);    
  }

  /**
   * Whether the name is registered as final with the bootstrap loader, whose names every loader
   * sees.
   */
  public static boolean isMarkedAnywhere(String internalName) {
    return bootFinalClasses.contains(internalName);
  }

  public static boolean isFinalOrBootClass(ClassLoader loader, String internalName) {
    // Because && binds tighter than ||, the "com/sun/" and "sun/" prefixes count only for the
    // bootstrap loader. Under any other loader, such a name is true only if it was registered as
    // final.
    return isKnownFinalClass(loader, internalName) || loader == null && (internalName.startsWith("com/sun/") || internalName.startsWith("sun/"));
  }
  
  /**
   * Map key for the null bootstrap loader, so every null-loader lookup shares one cache.
   */
  private static final Object nullLoaderKey = new Object();
  private static final Map<Object, LoaderClassCache> cachesByLoader = new WeakIdentityHashMap2<Object, LoaderClassCache>();

  /**
   * Returns the cache of the given loader, creating it on first use.
   * The bootstrap loader is keyed by a placeholder object.
   */
  private static LoaderClassCache cacheFor(ClassLoader loader) {
    // The lock makes lookup and insert one step, so two threads asking for the same loader get the
    // same cache.
    synchronized(cachesByLoader) {
      Object key = loader != null ? loader : nullLoaderKey;
      LoaderClassCache cache = cachesByLoader.get(key);
      if (cache == null) {
        cache = new LoaderClassCache(loader);
        cachesByLoader.put(key, cache);
      }
      return cache;
    }
  }

  /**
   * Binary names such as "java.lang.Runnable" become "java/lang/Runnable". Interfaces are checked
   * first, and classes that are neither interfaces nor final are not recorded.
   */
  public static void registerKnownClasses(Class<?>[] result) {
    for (Class<?> clazz : result) {
      if (clazz.isInterface()) {
        registerInterface(clazz.getClassLoader(), clazz.getName().replace('.', '/'));
        continue;
      }
      if (Modifier.isFinal(clazz.getModifiers())) {
        registerFinalClass(clazz.getClassLoader(), clazz.getName().replace('.', '/'));
        continue;
      }
    }
  }

  public static void registerFinalClass(ClassLoader loader, String replace) {
    if (loader == null && replace.startsWith("java/"))
      bootFinalClasses.add(replace);
    cacheFor(loader).addFinalClass(replace);
  }

  public static void registerInterface(ClassLoader loader, String replace) {
    if (loader == null && replace.startsWith("java/"))
      bootInterfaces.add(replace);
    cacheFor(loader).addInterface(replace);
  }
  
  public static void registerInterfaces(ClassLoader loader, String[] result) {
    for(String name : result) {
      registerInterface(loader, name);
    }
  }
  
  public static boolean isAnonymousInner(String className) {
    if (className.indexOf('$') == -1)
      return false;
    return innerClassPattern.matcher(className).matches();
  }  

}
