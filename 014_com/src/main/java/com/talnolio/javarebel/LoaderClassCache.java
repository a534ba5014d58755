/*
 * Answers interface and final-class questions for one loader, first from sets of registered names
 * and then from classes that loader has already loaded. The name sets are static, so a name added
 * through any cache is reported by every cache. The loader is held weakly; once it is collected,
 * names not in the sets return false.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.util.Set;

class LoaderClassCache {
  
  private final WeakReference<ClassLoader> loaderRef;
  
  private static final Set<String> knownInterfaces;
  private static final Set<String> knownFinalClasses;

  static {
    knownInterfaces = CollectionUtil.synchronizedSet(new HashSetBase<String>());
    knownFinalClasses = CollectionUtil.synchronizedSet(new HashSetBase<String>());
  }
  
  LoaderClassCache(ClassLoader loader) {
    this.loaderRef = new WeakReference<ClassLoader>(loader);
  }  

  public boolean isInterface(String internalName) {
    if (knownInterfaces.contains(internalName))
      return true;
    Class clazz = findLoadedClass(internalName);
    if (clazz != null)
      return clazz.isInterface();
    return false;
  }
  
  public boolean isFinalClass(String internalName) {    
    if (knownFinalClasses.contains(internalName))
      return true;
    Class clazz = findLoadedClass(internalName);
    if (clazz != null)
      return Modifier.isFinal(clazz.getModifiers()) && ReloadRegistry.getDefiningModule(clazz) == null;
    return false;
  }
  
  private Class<?> findLoadedClass(String internalName) {
    PerfTimer p = PerfTimer.createStopWatch("tu#findLoadedClass");
    try {
      ClassLoader loader = loaderRef.get();
      if (loader == null)
        return null;
      // Converts the internal form "a/b/C" to the binary form "a.b.C" that the loader lookup
      // takes.
      return ClassLoaderReflection.findLoadedClass(loader, internalName.replace('/', '.'));
    } finally {
      if (p != null) p.stop();
    }
  }

  public void addFinalClass(String replace) {
    knownFinalClasses.add(replace);    
  }

  public void addInterface(String replace) {
    knownInterfaces.add(replace);    
  }

}
