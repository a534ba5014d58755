/*
 * Keeps bytecode processors in several groups and runs them over a class's bytes in a fixed order.
 * Global, integration and late processors live in ProcessorList fields, managed global ones in a
 * plain list, and per-loader ones in ProcessorLists kept in each loader's ClassLoaderStore under
 * string keys. Each group holds loader-wide processors, run on every class, and per-class ones,
 * looked up by slash-separated name because every add method turns dots into slashes. Each
 * transform method feeds one processor's output to the next, and applyOne isolates each
 * processor's failures. addForClass, addForClasses and addGlobal register a weak wrapper rather
 * than the processor itself.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ClassBytecodeProcessorRegistry {

  private static final RebelLogger logger = RebelLogger.getInstance("Core-SDK");

  /**
   * The class-name suffix keeps these three ClassLoaderStore keys apart from entries that other
   * code puts in the same store.
   */
  private static final String cbpsKey = "cbps-" + ClassBytecodeProcessorRegistry.class.getName();
  private static final String managedCbpsKey = "mcbps-" + ClassBytecodeProcessorRegistry.class.getName();
  private static final String bcbpsKey = "bcbps-" + ClassBytecodeProcessorRegistry.class.getName();

  /**
   * Managed global processors, run only by transformManaged; the copy-on-write list lets a
   * transform iterate while other threads add or remove.
   */
  private final List<ClassBytecodeProcessor> processors = new CopyOnWriteArrayList<ClassBytecodeProcessor>();

  private final ProcessorList globalProcessors = new ProcessorList();
  private final ProcessorList integrationProcessors = new ProcessorList();
  private final ProcessorList lateProcessors = new ProcessorList();

  /**
   * Maps each original processor, by identity, to the wrapper made for it. Registering the same
   * processor twice therefore reuses one wrapper, and removeProcessor can find that wrapper again;
   * keys are held weakly.
   */
  private final Map<ClassBytecodeProcessor, ClassBytecodeProcessor> wrappedProcessors = Collections.synchronizedMap(new WeakIdentityHashMap<ClassBytecodeProcessor, ClassBytecodeProcessor>());

  /**
   * Locking the store makes lookup and insert one step, so two threads asking for the same loader
   * never each create a list and lose one thread's additions.
   */
  private ProcessorList getOrCreateLoaderList(ClassLoader classLoader, String key) {
    ClassLoaderStore store = ClassLoaderStore.getInstance(classLoader);
    synchronized (store) {
      ProcessorList list = (ProcessorList) store.get(key);
      if (list == null) {
        list = new ProcessorList();
        store.put(key, list);
      }
      return list;
    }
  }

  private ProcessorList getCbpsProcessors(ClassLoader classLoader) {
    return getOrCreateLoaderList(classLoader, cbpsKey);
  }

  private ProcessorList getManagedCbpsProcessors(ClassLoader classLoader) {
    return getOrCreateLoaderList(classLoader, managedCbpsKey);
  }

  private Collection<ClassBytecodeProcessor> getLoaderSet(ClassLoader classLoader) {
    ClassLoaderStore store = ClassLoaderStore.getInstance(classLoader);
    synchronized (store) {
      // One set per loader, holding the original objects whose wrappers are registered elsewhere.
      Collection<ClassBytecodeProcessor> set = (Collection<ClassBytecodeProcessor>) store.get(bcbpsKey);
      if (set == null) {
        set = Collections.synchronizedSet(new HashSet<ClassBytecodeProcessor>());
        store.put(bcbpsKey, set);
      }
      return set;
    }
  }

  /**
   * A processor whose class has a loader is recorded in that loader's set and replaced by a cached
   * WeakUtil wrapper. One defined by the bootstrap loader (null) is returned as it is.
   */
  private ClassBytecodeProcessor weakWrap(ClassBytecodeProcessor processor) {
    ClassLoader classLoader = processor.getClass().getClassLoader();
    if (classLoader != null) { // don't wrap system processors
      getLoaderSet(classLoader).add(processor);
      synchronized (wrappedProcessors) {
        ClassBytecodeProcessor weak = wrappedProcessors.get(processor);
        if (weak == null) {
          weak = WeakUtil.weak(processor);
          wrappedProcessors.put(processor, weak);
        }
        return weak;
      }
    }

    return processor;
  }

  /**
   * Returns the wrapper that weakWrap made for this processor, if one is cached, after dropping
   * the original from its loader's set; otherwise it returns the argument itself.
   */
  private ClassBytecodeProcessor unwrap(ClassBytecodeProcessor processor) {
    ClassLoader classLoader = processor.getClass().getClassLoader();
    if (classLoader != null) { // system processors are never wrapped
      getLoaderSet(classLoader).remove(processor);
      ClassBytecodeProcessor weak = wrappedProcessors.get(processor);
      if (weak != null) {
        return weak;
      }
    }

    return processor;
  }

  public void addForClass(String classname, ClassBytecodeProcessor processor) {
    processor = weakWrap(processor);
    globalProcessors.addProcessorFor(classname.replace('.','/'), processor);
  }

  /**
   * Per-loader registrations are stored unwrapped in the loader's own ClassLoaderStore list.
   */
  public void addForClassInLoader(ClassLoader classLoader, String classname, ClassBytecodeProcessor processor) {
    getCbpsProcessors(classLoader).addProcessorFor(classname.replace('.','/'), processor);
  }

  public void addForClasses(String[] classnames, ClassBytecodeProcessor processor) {
    processor = weakWrap(processor);
    for (int i = 0; i < classnames.length; i ++) {
      globalProcessors.addProcessorFor(classnames[i].replace('.','/'), processor);
    }
  }

  public void addForClassesInLoader(ClassLoader classLoader, String[] classnames, ClassBytecodeProcessor processor) {
    for (int i = 0; i < classnames.length; i ++) {
      getCbpsProcessors(classLoader).addProcessorFor(classnames[i].replace('.','/'), processor);
    }
  }

  public void addForLoader(ClassLoader classLoader, ClassBytecodeProcessor processor) {
    getCbpsProcessors(classLoader).addLoaderProcessor(processor);
  }

  public void addIntegrationForClass(String classname, ClassBytecodeProcessor processor) {
    integrationProcessors.addProcessorFor(classname.replace('.','/'), processor);
  }

  public void addIntegration(ClassBytecodeProcessor processor) {
    integrationProcessors.addLoaderProcessor(processor);
  }

  public void addLateIntegration(ClassBytecodeProcessor processor) {
    if (logger.isInfoEnabled()) {
      logger.info("Add late integration processor '" + RebelUtil.dumpToString(processor) + "'.");
    }
    lateProcessors.addLoaderProcessor(processor);
  }

  public void addLateIntegrationForClass(String classname, ClassBytecodeProcessor processor) {
    if (logger.isInfoEnabled()) {
      logger.info("Add late integration processor for '" + classname + "' '" + RebelUtil.dumpToString(processor) + "'.");
    }
    lateProcessors.addProcessorFor(classname.replace('.', '/'), processor);
  }

  public void addGlobal(ClassBytecodeProcessor processor, boolean managed) {
    processor = weakWrap(processor);
    if (managed) {
      processors.add(processor);
    } else {
      globalProcessors.addLoaderProcessor(processor);
    }
  }

  public void addToLoader(ClassLoader classLoader, ClassBytecodeProcessor processor, boolean managed) {
    if (managed) {
      getManagedCbpsProcessors(classLoader).addLoaderProcessor(processor);
    } else {
      addForLoader(classLoader, processor);
    }
  }

  /**
   * First removes the processor as given from the global, managed, late and every loader's lists,
   * which covers processors registered unwrapped. It then removes the processor's wrapper from the
   * global and managed lists, the only places where addForClass, addForClasses and addGlobal put
   * wrappers. Integration processors are not touched.
   */
  public void removeProcessor(ClassBytecodeProcessor processor) {
    globalProcessors.removeProcessor(processor);
    processors.removeAll(Collections.singleton(processor));

    lateProcessors.removeProcessor(processor);

    for (ClassLoaderStore store : ClassLoaderStore.getAll()) {
      ProcessorList list = (ProcessorList) store.get(cbpsKey);
      if (list != null) {
        list.removeProcessor(processor);
      }

      list = (ProcessorList) store.get(managedCbpsKey);
      if (list != null) {
        list.removeProcessor(processor);
      }
    }

    processor = unwrap(processor);

    globalProcessors.removeProcessor(processor);
    processors.removeAll(Collections.singleton(processor));
  }

  public void removeLoader(ClassLoader classLoader) {
    // Empties the set of original processors that weakWrap recorded under this loader.
    getLoaderSet(classLoader).clear();

    globalProcessors.removeLoader(classLoader);

    // Removing inside this loop works because the copy-on-write list iterates over a snapshot.
    for (ClassBytecodeProcessor processor : processors) {
      if (classLoader.equals(processor.getClass().getClassLoader())) {
        processors.remove(processor);
      }
    }
    
    for (ClassLoaderStore store : ClassLoaderStore.getAll()) {
      ProcessorList list = (ProcessorList) store.get(cbpsKey);
      if (list != null) {
        list.removeLoader(classLoader);
      }

      list = (ProcessorList) store.get(managedCbpsKey);
      if (list != null) {
        list.removeLoader(classLoader);
      }
    }
  }

  /**
   * Loader-wide processors run before per-class ones, and global ones before the loader's own;
   * late processors come last, per-class first and then loader-wide. The loader-wide global and
   * loader lists pass log=false, so their changes are not logged at info level. getCbpsProcessors
   * creates an empty list in the loader's store on first use.
   */
  public byte[] transform(ClassLoader classLoader, String name, byte[] bytes) {
    
    bytes = applyAll(classLoader, name, bytes, globalProcessors.getLoaderProcessors(), false);
    bytes = applyAll(classLoader, name, bytes, getCbpsProcessors(classLoader).getLoaderProcessors(), false);

    bytes = applyAll(classLoader, name, bytes, globalProcessors.getProcessorsFor(name), true);
    bytes = applyAll(classLoader, name, bytes, getCbpsProcessors(classLoader).getProcessorsFor(name), true);

    bytes = applyAll(classLoader, name, bytes, lateProcessors.getProcessorsFor(name), true);
    bytes = applyAll(classLoader, name, bytes, lateProcessors.getLoaderProcessors(), true);

    return bytes;
  }

  /**
   * Integration processors get a null loader; loader-wide ones run before per-class ones, the
   * reverse of transform.
   */
  public byte[] transformIntegration(String name, byte[] bytes) {
    bytes = applyAll(null, name, bytes, integrationProcessors.getLoaderProcessors(), true);
    bytes = applyAll(null, name, bytes, integrationProcessors.getProcessorsFor(name), true);
    return bytes;
  }

  /**
   * Returns the live synchronized map, not a copy. Callers iterating it must hold its lock, as
   * Collections.synchronizedMap requires.
   */
  public Map<String, List<ClassBytecodeProcessor>> getIntegrationProcessors() {
    return integrationProcessors.processorsByClass;
  }

  /**
   * A null list, which getProcessorsFor returns for a class with no entry, leaves the bytes
   * unchanged. Otherwise each processor receives the previous one's output.
   */
  private static byte[] applyAll(ClassLoader loader, String name, byte[] bytes, List<ClassBytecodeProcessor> processors, boolean log) {
    if (processors != null) {
      for (ClassBytecodeProcessor processor : processors) {
        bytes = applyOne(loader, name, bytes, processor, log);
      }
    }
    return bytes;
  }

  /**
   * If process throws, its input passes on unchanged and the error is logged. These are rethrown
   * instead: exceptions the integration marks ignored, LinkageErrors whose class name starts with
   * com.talnolio., and ClassCircularityError.
   */
  private static byte[] applyOne(ClassLoader loader, String name, byte[] orig, ClassBytecodeProcessor processor, boolean log) {
    byte[] result = orig;
    try {
      result = processor.process(loader, name, orig);
      // If checking is on and acceptClass throws, the processed bytes are dropped below.
      if (InternalFactory.getInstance().getClassBytecodeProcessorIntegration().checkClassBytes()) {
        ClassAcceptor.acceptClass(result);
      }
    } catch (Throwable ex) {
      // Restores the input so that a failing processor, or one whose output fails acceptClass, has
      // no effect on the chain.
      result = orig;
      if (InternalFactory.getInstance().getClassBytecodeProcessorIntegration().isIgnoredException(ex)) {
        RebelUtil.rethrow(ex);
      }

      if (ex instanceof LinkageError && ex.getClass().getName().startsWith("com.talnolio.")) {
        RebelUtil.rethrow(ex);
      }
      if (ex instanceof ClassCircularityError) {
        RebelUtil.rethrow(ex);
      }
      try {
        logger.errorEcho("Class '"+name+"' could not be processed by '" + RebelUtil.dumpToString(processor) + "'", ex);
      } catch (Throwable e) {
        // failures while logging are ignored
      }
    }

    // A null result with no exception is logged with a new Exception for its stack trace but still
    // returned, so the next processor and the caller receive null.
    if (result == null && orig != null) {
      logger.error("WARNING: CBP "+ RebelUtil.identityToString(processor.getClass()) +" returned null", new Exception());
    }

    // This is a reference comparison: a processor that returns the same array, even one it changed
    // in place, is not logged as having processed the class.
    if (result != orig) {
      orig = result;

      if (log && logger.isInfoEnabled()) {
        logger.info("Class '" + name + "' processed by '" + RebelUtil.dumpToString(processor) + "'.");
      }
    }

    return orig;
  }

  /**
   * Runs the managed global processors, with logging, then the loader's managed list without it.
   * The stop watch is stopped in finally even when applyOne rethrows.
   */
  public byte[] transformManaged(ClassLoader classLoader, String name, byte[] bytes) {
    StopWatch watch = PerfTimer.start("processManagedClass");
    try {
      bytes = applyAll(classLoader, name, bytes, processors, true);
      bytes = applyAll(classLoader, name, bytes, getManagedCbpsProcessors(classLoader).getLoaderProcessors(), false);
    } finally {
      watch.stop();
    }

    return bytes;
  }

}
