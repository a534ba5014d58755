/*
 * Forces a class's own name and its interface names to load through a given class loader, then
 * walks the class bytes to load dependent or nested types. The per-thread map loadingLoaders
 * records which loader is loading a name on this thread, so a re-entrant load of the same name by
 * the same loader throws MissingClassError instead of recursing. Each call adds a map entry only
 * if none existed, and removes only the entries it added. hasReloadedDependency reports whether
 * the class or any of its interfaces resolves to a reloaded class.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.GetDefiningClass;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.StopWatch;

public class DependencyLoader
{
  /**
   * Per-thread map from slash-form type name to the loader loading it; also read by isLoadingBy
   * and NestedTypeVisitor.
   */
  static final ThreadLocal<Map<String, ClassLoader>> loadingLoaders = new LoaderMapHolder();
  
  /**
   * Filled only while hasReloadedDependency loads a name; isPending checks it.
   */
  static final ThreadLocal<Map<String, ClassLoader>> pendingLoaders = new PendingLoaderMapHolder();
  
  /**
   * Returns null when the reader constructor throws a RuntimeException, and every caller treats
   * null as nothing to do; the timer stops on both paths.
   */
  private static final ClassFileReader parseClassFile(byte[] clazz)
  {
    StopWatch sw = PerfTimer.start("loadDependentTypes#parse");
    try {
      return new ClassFileReader(clazz);
    }
    catch (RuntimeException e) {
      return null;
    } finally {
      sw.stop();
    }
  }
  
  private static final void preloadDependencies(ClassLoader loader, ClassFileReader reader) {
    String[] interfaces = reader.getInterfaceNames();
    // Sized for the class name plus each interface name; as a set, a repeated name is tried once.
    Set<String> types = new OrderedSet(interfaces.length + 1);
    types.add(reader.getClassName());
    Map<String, ClassLoader> loadingLoaders = (Map)DependencyLoader.loadingLoaders.get();
    
    for (String str : interfaces) {
      types.add(str);
    }
    for (String typeName : types) {
      if (!ClassFilter2.isInternalClass(typeName))
      {
        if (!ThreadNameRegistry.isRegistered(typeName))
        {
          String dotted = typeName.replace('/', '.');
          if (LoadedClassFinder.findLoadedClass(loader, dotted) == null)
          {
            // The same loader is already loading this name on this thread, so loading it again
            // would re-enter.
            if (loader == loadingLoaders.get(typeName))
              throw new MissingClassError(typeName);
            // True only when this call created the entry, and only then does the finally block
            // remove it.
            boolean newLoader = loadingLoaders.put(typeName, loader) == null;
            try {
              // Passing false loads the class without running its static initializers.
              Class.forName(dotted, false, loader);
            } catch (ClassNotFoundException e) {
              // Marks the missing name and the source name, and the break stops trying the
              // remaining names.
              ProcessingGuard.markProcessed(typeName);
              ProcessingGuard.markProcessed(reader.getSourceName());
              break;
            } catch (NoClassDefFoundError e) {
              ProcessingGuard.markProcessed(typeName);
              ProcessingGuard.markProcessed(reader.getSourceName());
              break;
            } catch (LinkageError e) {} finally {
              if (newLoader)
                loadingLoaders.remove(typeName);
            }
          } } } }
  }
  
  /**
   * Preloads the class and its interfaces first. It then drives reader through the remapping
   * chain, which ends in SkippingClassVisitor, with visited seeded with the requested name, the
   * parsed name and the interfaces.
   */
  public static void loadDependentTypes(ClassLoader loader, String typeName, byte[] clazz) {
    ClassFileReader reader = parseClassFile(clazz);
    if (reader == null) {
      return;
    }
    preloadDependencies(loader, reader);
    
    Set<String> visited = new OrderedSet();
    visited.add(typeName);
    visited.add(reader.getClassName());
    visited.addAll(Arrays.asList(reader.getInterfaceNames()));
    
    StopWatch sw = PerfTimer.start("loadDependentTypes");
    try {
      DependencyRemapper remapper = new DependencyRemapper(visited, loader);
      RemappingClassBuilder builder = new RemappingClassBuilder(new SkippingClassVisitor(), remapper);
      RemappingVisitorAdapter visitor = new RemappingVisitorAdapter(builder);
      // This timer covers only the traversal; parsing has its own timer.
      reader.accept(visitor, 6);
    } finally {
      sw.stop();
    }
  }
  



  static boolean hasReloadedDependency(ClassLoader cl, byte[] bytes)
  {
    ClassFileReader reader = parseClassFile(bytes);
    if (reader == null) {
      return false;
    }
    Set<String> visited = new OrderedSet();
    visited.add(reader.getClassName());
    visited.addAll(ArrayUtils.toSet(reader.getInterfaceNames()));
    
    for (String className : visited) {
      if (!ClassFilter2.isInternalClass(className))
      {
        String dotted = className.replace('/', '.');
        
        Class<?> superClass = LoadedClassFinder.findLoadedClass(cl, dotted);
        if (superClass != null) {
          if (GetDefiningClass.isReloaded(superClass)) {
            return true;
          }
        }
        else {
          Map<String, ClassLoader> loadingLoaders = (Map)DependencyLoader.loadingLoaders.get();
          if (cl == loadingLoaders.get(className)) {
            throw new MissingClassError(className);
          }
          // Both entries are removed in finally by the call that added them, even when returning
          // true early.
          boolean newPendingLoader = ((Map)pendingLoaders.get()).put(className, cl) == null;
          boolean newLoader = loadingLoaders.put(className, cl) == null;
          try {
            Class<?> clazz = Class.forName(dotted, false, cl);
            if ((clazz != null) && (GetDefiningClass.isReloaded(clazz))) {
              return true;
            }
          } catch (ClassNotFoundException e) {}catch (ClassDefinitionError ex)
          {
            if (hasReloadedDependency(ex.getLoader(), ex.getBytes())) {
              return true;
            }
          } catch (LinkageError e) {}finally {
            if (newLoader)
              loadingLoaders.remove(className);
            if (newPendingLoader)
              ((Map)pendingLoaders.get()).remove(className);
          }
        } } }
    return false;
  }
  
  /**
   * Byte-array entry point; it does nothing when the bytes do not parse.
   */
  static final void preloadDependencies(ClassLoader loader, byte[] clazz) {
    ClassFileReader reader = parseClassFile(clazz);
    if (reader == null) {
      return;
    }
    preloadDependencies(loader, reader);
  }
  
  public static void loadNestedTypes(ClassLoader loader, String typeName, byte[] clazz) {
    ClassFileReader reader = parseClassFile(clazz);
    if (reader == null) {
      return;
    }
    Set<String> visited = new OrderedSet();
    visited.add(typeName);
    visited.add(reader.getClassName());
    visited.addAll(Arrays.asList(reader.getInterfaceNames()));
    // With typeName "a/B" the prefix is "a/B$": "a/B$C" qualifies but "a/BC" does not, so typeName
    // must use slash form.
    String prefix = typeName + '$';
    
    StopWatch sw = PerfTimer.start("loadNestedTypes");
    try {
      SkippingClassVisitor skipper = new SkippingClassVisitor();
      NestedTypeVisitor visitor = new NestedTypeVisitor(skipper, prefix, visited, loader);
      reader.accept(visitor, 7);
    } finally {
      sw.stop();
    }
  }
  
  /**
   * Compares loaders by reference, and only for loads recorded on the calling thread.
   */
  public static final boolean isLoadingBy(String name, ClassLoader cl) {
    return cl == ((Map)loadingLoaders.get()).get(name);
  }
  
  public static final boolean isPending(String name) {
    return ((Map)pendingLoaders.get()).get(name) != null;
  }
}
