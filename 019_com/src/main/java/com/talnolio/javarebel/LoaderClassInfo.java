package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.util.Set;

/**
 * Per-loader class facts. The known sets are static, so a mark made through one instance is seen
 * by every instance.
 */
class LoaderClassInfo {
    
  LoaderClassInfo(ClassLoader l) {
    // A weak reference keeps the cache from holding the loader alive. Once it is collected,
    // lookups fall back to false.
    loaderRef = new WeakReference<ClassLoader>(l);
  }
  
  /**
   * Checks the registered interfaces and then the loader whether the m class is an interface.
   * 
   * @param m The m name.
   * @return {@code true} if the m class is an interface, {@code false} otherwise.
   */
  public boolean isInterface(String m) {
    if (knownInterfaces.contains(m)) {
      return true;
    }
    
    // The fallback only sees classes the loader has already loaded, so an unloaded, unregistered
    // name reports false.
    Class c = findLoadedClass(m);
    if(c != null) {
      return c.isInterface();
    }
    
    return false;
  }
  
  public boolean isFinal(String m) {
    if (knownFinals.contains(m)) {
      return true;
    }
      
    Class c = findLoadedClass(m);
    if(c != null) {
      // Exclude reloaded classes
      return Modifier.isFinal(c.getModifiers()) && ReloadRegistry.getDefiningModule(c) == null;
    }
    
    return false;
  }

  
  private Class<?> findLoadedClass(String m) {
    // start may return null, which is why the stop in finally is guarded.
    PerfTimer prof = PerfTimer.start("tu#findLoadedClass");
    try {
      ClassLoader l = loaderRef.get();
      if(l == null) {
        return null;
      }
      return LoadedClassFinder.findLoadedClass(l, m.replace('/', '.'));
    } finally {
      if (prof != null) prof.stop();
    }
  }
  
  public void markFinal(String m) {
    knownFinals.add(m);
  }

  public void markInterface(String m) {
    knownInterfaces.add(m);
  }
  
  private final WeakReference<ClassLoader> loaderRef;
  private final static Set<String> knownInterfaces;
  private final static Set<String> knownFinals;
  
  static {
    knownInterfaces = java.util.Collections.synchronizedSet(new HashSetBase());
    knownFinals = java.util.Collections.synchronizedSet(new HashSetBase());
  }
}
