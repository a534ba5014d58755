package com.talnolio.javarebel;

import java.net.URLClassLoader;
import java.util.Map;
import java.util.WeakHashMap;

public class RebelClassLoaderRegistry {
   /**
    * Weak keys let a registered loader still be garbage collected, and its entry disappears with
    * it.
    */
   private static final Map CUSTOM_CLS = new WeakHashMap();
   static Class stringClass;
   static Class byteArrayClass;
   static Class classLoaderClass;
   static Class urlClass;

   public static synchronized void registerRebelClassLoader(URLClassLoader loader) {
      // Registering the same loader again replaces its definer.
      CUSTOM_CLS.put(loader, new ReflectiveClassDefiner(loader));
   }

   public static boolean isRebelClassLoader(ClassLoader loader) {
      return getRebelClassLoader(loader) != null;
   }

   public static synchronized bt getRebelClassLoader(ClassLoader loader) {
      // A loader that is itself a bt is returned directly. Any other loader is returned only if
      // registered, otherwise the result is null, also for a null loader.
      return loader instanceof bt?(bt)loader:(CUSTOM_CLS.containsKey(loader)?(bt)CUSTOM_CLS.get(loader):null);
   }

   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
