package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Supertypes and interfaces that ClassLoadingHooks resolved before a class is defined, by dotted
 * name, so that ClassTransformation finds them without loading them again. Classes are held
 * weakly, so their loaders can still be collected.
 */
public final class ClassLoadState {

  private static final Map<String, WeakReference<Class<?>>> definedClasses = CollectionUtil.synchronizedMap(new HashMap<String, WeakReference<Class<?>>>());

  private ClassLoadState() {}

  public static void registerDefinedClass(String name, Class<?> type) {
    definedClasses.put(name, new WeakReference<Class<?>>(type));
  }

  /**
   * Null when the name was never registered or its class has been collected.
   */
  public static Class<?> findDefinedClass(String name) {
    WeakReference<Class<?>> ref = definedClasses.get(name);
    return ref == null ? null : ref.get();
  }
}
