package com.talnolio.javarebel;

import java.net.URLClassLoader;
import java.util.Map;
import java.util.WeakHashMap;

public class RebelClassLoaderRegistry {
   /**
    * Weak keys let a registered loader still be garbage collected, and its entry disappears with
    * it. The map only records membership; the definer refers to its loader, so it is kept in the
    * loader's attributes under "RebelClassloader".
    */
   private static final Map CUSTOM_CLS = new WeakHashMap();
   static Class stringClass;
   static Class byteArrayClass;
   static Class classLoaderClass;
   static Class urlClass;

   public static synchronized void registerRebelClassLoader(URLClassLoader loader) {
      // Registering the same loader again replaces its definer.
      ClassLoaderAttributes.putValue(loader, "RebelClassloader", new ReflectiveClassDefiner(loader));
      CUSTOM_CLS.put(loader, Boolean.TRUE);
   }

   public static boolean isRebelClassLoader(ClassLoader loader) {
      return getRebelClassLoader(loader) != null;
   }

   public static synchronized bt getRebelClassLoader(ClassLoader loader) {
      // A loader that is itself a bt is returned directly. Any other loader is returned only if
      // registered, otherwise the result is null, also for a null loader.
      return loader instanceof bt?(bt)loader:(CUSTOM_CLS.containsKey(loader)?(bt)ClassLoaderAttributes.getValue(loader, "RebelClassloader"):null);
   }

   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
