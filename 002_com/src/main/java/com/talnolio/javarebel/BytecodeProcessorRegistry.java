/*
 * Routes class bytes through registered ClassBytecodeProcessors. Processors live in instance-level
 * registries (by class, by name, late) and in a global list. Each class loader's
 * BaseClassLoaderStore also holds per-loader registries under the three keys below. processClass
 * gathers the class-registry and loader-registry entries, sorts them with PriorityComparator and
 * chains each processor's output into the next, then runs the late processors. processNamedClass
 * reads only nameRegistry, and processManaged runs the global list and then the loader's managed
 * registry. addProcessor, addProcessors and addClassProcessor swap each processor for a shared
 * wrapper through canonicalize, which removeProcessor maps back through release.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import java.lang.Module;

import com.talnolio.javarebel.internalsdk.BaseClassLoaderStore;
import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class BytecodeProcessorRegistry {
  private static final Logger2 LOG = Logger2.getLogger("Core-SDK");

  /**
   * Keys into each loader's store: this one holds that loader's ProcessorRegistry, the next its
   * managed ProcessorRegistry, and the third the set of processors whose classes that loader
   * defined.
   */
  private static final String processorsKey = "cbps-" + BytecodeProcessorRegistry.class.getName();
  private static final String managedKey = "mcbps-" + BytecodeProcessorRegistry.class.getName();
  private static final String bootstrapKey = "bcbps-" + BytecodeProcessorRegistry.class.getName();

  /**
   * Holds canonicalized processors run first by processManaged; as a CopyOnWriteArrayList it is
   * iterated over a snapshot, so removeLoader can remove entries inside its loop without a
   * ConcurrentModificationException.
   */
  private final List<ClassBytecodeProcessor> globalProcessors = new CopyOnWriteArrayList<ClassBytecodeProcessor>();

  /**
   * Filled with canonicalized entries by addProcessor, addProcessors and addClassProcessor, and
   * read by processClass together with the loader's own registry.
   */
  private final ProcessorRegistry classRegistry = new ProcessorRegistry();

  /**
   * Read only by processNamedClass and getRegisteredClassNames; entries are stored as given,
   * without wrapping.
   */
  private final ProcessorRegistry nameRegistry = new ProcessorRegistry();

  /** Late processors run after all others of processClass. */
  private final ProcessorRegistry lateRegistry = new ProcessorRegistry();

  /** Maps each processor to its weak wrapper. */
  private final Map<ClassBytecodeProcessor,ClassBytecodeProcessor> wrappers =
    Collections.synchronizedMap(new WeakIdentityHashMap<ClassBytecodeProcessor,ClassBytecodeProcessor>());

  public BytecodeProcessorRegistry() {}

  /**
   * Looks up or creates the registry under key while holding the store's lock, so two threads
   * reaching a new loader at once share one registry; every call to loaderRegistry or
   * managedRegistry can therefore create an empty registry as a side effect.
   */
  private ProcessorRegistry registryFor(ClassLoader cl, String key) {
    BaseClassLoaderStore classLoaderStore = InternalFactory.getInstance().getClassLoaderStoreIntegration().get(cl);
    synchronized(classLoaderStore) {
      ProcessorRegistry registry = (ProcessorRegistry) classLoaderStore.get(key);
      if (registry == null) {
        registry = new ProcessorRegistry();
        classLoaderStore.put(key, registry);
      }
      return registry;
    }
  }

  private ProcessorRegistry loaderRegistry(ClassLoader cl) {
    return registryFor(cl, processorsKey);
  }

  private ProcessorRegistry managedRegistry(ClassLoader cl) {
    return registryFor(cl, managedKey);
  }

  /**
   * Same get-or-create pattern as registryFor, but the value is a synchronized HashSet of
   * processors whose class cl defined; canonicalize fills it, release removes from it and
   * removeLoader clears it.
   */
  @SuppressWarnings("unchecked")
  private Collection<ClassBytecodeProcessor> processorSet(ClassLoader cl) {
    BaseClassLoaderStore classLoaderStore = InternalFactory.getInstance().getClassLoaderStoreIntegration().get(cl);

    synchronized(classLoaderStore) {
      Collection<ClassBytecodeProcessor> set = (Collection) classLoaderStore.get(bootstrapKey);
      if (set == null) {
        set = Collections.synchronizedSet(new HashSet<ClassBytecodeProcessor>());
        classLoaderStore.put(bootstrapKey, set);
      }
      return set;
    }
  }

  /**
   * Returns the one wrapper shared by every registration of the same processor instance, so
   * release can later find the exact object to remove; the original processor is also added to the
   * set in its own loader's store.
   */
  private ClassBytecodeProcessor canonicalize(ClassBytecodeProcessor cbp) {
    ClassBytecodeProcessor result = cbp;
    ClassLoader cl = cbp.getClass().getClassLoader();
    // Processors loaded by the bootstrap loader are used as they are.
    if (cl != null) {
      processorSet(cl).add(cbp);

      // Reuse the existing weak wrapper for this processor.
      synchronized(wrappers) {
        result = wrappers.get(cbp);
        if (result == null) {
          result = WeakUtil.weak(cbp);
          wrappers.put(cbp, result);
        }
      }
    }
    return result;
  }

  /**
   * Drops cbp from its loader's set and returns the wrapper recorded for it, or cbp itself for a
   * bootstrap-loaded or never-wrapped processor; the wrappers entry is left in place.
   */
  private ClassBytecodeProcessor release(ClassBytecodeProcessor cbp) {
    ClassBytecodeProcessor result = cbp;
    ClassLoader cl = cbp.getClass().getClassLoader();
    if (cl != null) {
      processorSet(cl).remove(cbp);
      ClassBytecodeProcessor wrapper = wrappers.get(cbp);
      if (wrapper != null) {
        result = wrapper;
      }
    }
    return result;
  }

  /**
   * Registers the ClassBytecodeProcessor for the given class name.
   * A name starting with '*' matches class names ending with the rest of it.
   */
  public void addProcessor(String dottedName, ClassBytecodeProcessor cbp) {
    ClassBytecodeProcessor wrapped = canonicalize(cbp);
    classRegistry.addByName(dottedName.replace('.', '/'), wrapped);
  }

  /**
   * Same as above, but adds to loaderRegistry for given classloader.
   */
  public void addProcessorForLoader(ClassLoader cl, String dottedName, ClassBytecodeProcessor cbp) {
    // Unlike addProcessor, the processor is stored unwrapped in the loader's own registry, which
    // removeProcessor clears without going through release.
    loaderRegistry(cl).addByName(dottedName.replace('.', '/'), cbp);
  }

  /**
   * Registers the ClassBytecodeProcessor for each of the given class names.
   */
  public void addProcessors(String[] ClassNames, ClassBytecodeProcessor cbp) {
    // All names share one wrapper, so a single removeProcessor call takes cbp off every name.
    ClassBytecodeProcessor wrapped = canonicalize(cbp);
    for (int i = 0; i < ClassNames.length; ++i) {
      classRegistry.addByName(ClassNames[i].replace('.', '/'), wrapped);
    }
  }

  /**
   * Same as above; adds to loaderRegistry for given classloader.
   */
  public void addProcessorsForLoader(ClassLoader cl, String[] unslashedClassNames, ClassBytecodeProcessor cbp) {
    for (int i = 0; i < unslashedClassNames.length; ++i) {
      // loaderRegistry(cl) is looked up again on each pass, taking the store's lock each time.
      loaderRegistry(cl).addByName(unslashedClassNames[i].replace('.', '/'), cbp);
    }
  }

  /**
   * Registers the unnamed ClassBytecodeProcessor for given classloader.
   */
  public void addLoaderProcessor(ClassLoader cl, ClassBytecodeProcessor cbp) {
    // Runs in processClass for every class given with this loader, sorted by priority together
    // with the other collected processors.
    loaderRegistry(cl).addUnnamed(cbp);
  }

  /**
   * Stored unwrapped in nameRegistry, which only processNamedClass consults.
   */
  public void addNamedProcessor(String dottedName, ClassBytecodeProcessor cbp) {
    nameRegistry.addByName(dottedName.replace('.', '/'), cbp);
  }

  public void addNamedProcessors(String[] unslashedClassNames, ClassBytecodeProcessor cbp) {
    for (int i = 0; i < unslashedClassNames.length; ++i) {
      nameRegistry.addByName(unslashedClassNames[i].replace('.', '/'), cbp);
    }
  }

  /**
   * Runs on every class passed to processNamedClass, before the processors registered for its
   * name.
   */
  public void addUnnamedProcessor(ClassBytecodeProcessor cbp) {
    nameRegistry.addUnnamed(cbp);
  }

  /**
   * Unnamed late processors run after the name-specific late ones, in registration order and
   * without priority sorting.
   */
  public void addLateProcessor(ClassBytecodeProcessor cbp) {
    lateRegistry.addUnnamed(cbp);
  }

  public void addLateProcessor(String dottedName, ClassBytecodeProcessor cbp) {
    lateRegistry.addByName(dottedName.replace('.', '/'), cbp);
  }

  /**
   * Global processors run on managed classes; others are registered unnamed in classRegistry.
   */
  public void addClassProcessor(ClassBytecodeProcessor cbp, boolean global) {
    // Global processors run in processManaged; non-global ones run for every class in
    // processClass.
    ClassBytecodeProcessor wrapped = canonicalize(cbp);
    if (global) {
      globalProcessors.add(wrapped);
    }
    else {
      classRegistry.addUnnamed(wrapped);
    }
  }

  /**
   * Managed processors go to the loader's managed registry, others to its unnamed processors.
   */
  public void addScopedProcessor(ClassLoader cl, ClassBytecodeProcessor cbp, boolean managed) {
    // With false this is the same as addLoaderProcessor; with true, cbp goes to a registry that
    // only processManaged reads.
    if (managed) {
      managedRegistry(cl).addUnnamed(cbp);
    }
    else {
      addLoaderProcessor(cl, cbp);
    }
  }

  /**
   * Unwrapped entries go first: loader and managed registries, the late registry, and, for
   * bootstrap-loaded processors that canonicalize never wraps, classRegistry and globals too.
   * release then supplies the wrapper to remove. removeAll with a singleton drops every duplicate,
   * not only the first.
   */
  public void removeProcessor(ClassBytecodeProcessor cbp) {
    classRegistry.removeProcessor(cbp);
    lateRegistry.removeProcessor(cbp);
    globalProcessors.removeAll(Collections.singleton(cbp));

    for (BaseClassLoaderStore classLoaderStore : InternalFactory.getInstance().getClassLoaderStoreIntegration().getAllInstaces()) {
      ProcessorRegistry r = (ProcessorRegistry) classLoaderStore.get(processorsKey);
      if (r != null) {
        r.removeProcessor(cbp);
      }
      r = (ProcessorRegistry) classLoaderStore.get(managedKey);
      if (r != null) {
        r.removeProcessor(cbp);
      }
    }

    ClassBytecodeProcessor wrapped = release(cbp);
    classRegistry.removeProcessor(wrapped);
    globalProcessors.removeAll(Collections.singleton(wrapped));
  }

  /**
   * Removes every processor whose class was loaded by the given loader.
   */
  public void removeLoader(ClassLoader cl) {
    // processorSet creates the set if cl has none yet. Entries are matched by the loader of their
    // own class, and every loader's store is visited because addProcessorForLoader accepts a
    // processor from any loader.
    processorSet(cl).clear();
    classRegistry.removeLoader(cl);
    lateRegistry.removeLoader(cl);
    for (ClassBytecodeProcessor cbp : globalProcessors) {
      if (cl.equals(cbp.getClass().getClassLoader()))
        globalProcessors.remove(cbp);
    }

    for (BaseClassLoaderStore classLoaderStore : InternalFactory.getInstance().getClassLoaderStoreIntegration().getAllInstaces()) {
      ProcessorRegistry r = (ProcessorRegistry) classLoaderStore.get(processorsKey);
      if (r != null) {
        r.removeLoader(cl);
      }
      r = (ProcessorRegistry) classLoaderStore.get(managedKey);
      if (r != null) {
        r.removeLoader(cl);
      }
    }
  }

  /**
   * The TreeMap keeps each processor once; because the by-name lists are collected last, a
   * processor found both unnamed and by name keeps the true flag. Example: A (priority 10,
   * unnamed) and B (priority 5, registered for this name) run as A then B.
   */
  public byte[] processClass(Module m, ClassLoader cl, String slashedClassName, byte[] bytecode) {
    // Ordered by priority; processors registered for this name are logged when they change the class.
    Map<ClassBytecodeProcessor,Boolean> globals = new TreeMap<ClassBytecodeProcessor,Boolean>(ordering);
    collectInto(globals, classRegistry.getUnnamed(), false);
    collectInto(globals, loaderRegistry(cl).getUnnamed(), false);
    collectInto(globals, classRegistry.getByName(slashedClassName), true);
    collectInto(globals, loaderRegistry(cl).getByName(slashedClassName), true);
    for (Map.Entry<ClassBytecodeProcessor,Boolean> entry : globals.entrySet()) {
      bytecode = runProcessor(m, cl, slashedClassName, bytecode, entry.getKey(), entry.getValue());
    }
    // Late processors run after all sorted ones, by-name before unnamed, each list in registration
    // order.
    bytecode = runProcessors(m, cl, slashedClassName, lateRegistry.getByName(slashedClassName), bytecode, true);
    bytecode = runProcessors(m, cl, slashedClassName, lateRegistry.getUnnamed(), bytecode, true);
    return bytecode;
  }

  /**
   * The flag records whether the processor came from a by-name list; a null list, as getByName
   * returns when nothing matches, is skipped.
   */
  private void collectInto(Map<ClassBytecodeProcessor,Boolean> map, List<ClassBytecodeProcessor> src, Boolean specific) {
    if (src != null) {
      for (ClassBytecodeProcessor p : src) {
        map.put(p, specific);
      }
    }
  }
  /**
   * An instance field initializer, so it is assigned at construction even though it is declared
   * after the methods that use it.
   */
  private final Comparator<ClassBytecodeProcessor> ordering = new PriorityComparator(this);

  /**
   * Passes a null loader; unnamed processors run before by-name ones, and every change is logged.
   */
  public byte[] processNamedClass(Module m, String dottedClassName, byte[] bytecode) {
    bytecode = runProcessors(m, null, dottedClassName, nameRegistry.getUnnamed(), bytecode, true);
    bytecode = runProcessors(m, null, dottedClassName, nameRegistry.getByName(dottedClassName), bytecode, true);
    return bytecode;
  }

  public Collection<String> getRegisteredClassNames() {
    return Collections.unmodifiableSet(nameRegistry.byName.keySet());
  }

  /**
   * Each processor receives the previous one's output, so list order decides the order of
   * transformations.
   */
  private static byte[] runProcessors(Module m, ClassLoader cl, String slashedClassName, List<ClassBytecodeProcessor> cbps, byte[] bytecode, boolean specific) {
    if (cbps != null) {
      for (ClassBytecodeProcessor cbp : cbps) {
        bytecode = runProcessor(m, cl, slashedClassName, bytecode, cbp, specific);
      }
    }
    return bytecode;
  }

  /**
   * On a processor failure the input bytes are kept and processing continues, except for the
   * rethrown kinds below. When the check is enabled, result is already assigned before
   * transformClass runs. A throw from the check is then logged and the processed bytes are dropped.
   */
  private static byte[] runProcessor(Module m, ClassLoader cl, String slashedClassName, byte[] bytecode, ClassBytecodeProcessor cbp, boolean specific) {
    byte[] result = bytecode;
    try {
      result = cbp.process(m, cl, slashedClassName, bytecode);
      // The result goes to ClassRewriter.transformClass only as a check; its return value is not
      // used.
      if (InternalFactory.getInstance().getClassBytecodeProcessorIntegration().checkClassBytes()) {
        ClassRewriter.transformClass(result);
      }
    }
    catch (Throwable t) {
      // The next processor then receives the same input bytes this one was given.
      result = bytecode;
      // These errors are passed on instead of being reported.
      if (InternalFactory.getInstance().getClassBytecodeProcessorIntegration().isIgnoredException(t)) {
        ClassPathUtil.rethrow(t);
      }
      // LinkageErrors whose class is under com.talnolio. are passed on, as are
      // ClassCircularityErrors.
      if (t instanceof LinkageError && t.getClass().getName().startsWith("com.talnolio.")) {
        ClassPathUtil.rethrow(t);
      }
      else if (t instanceof ClassCircularityError) {
        ClassPathUtil.rethrow(t);
      }

      try {
        // MiscUtil.dumpToString(cbp) runs while the message is built; if it or the logging throws,
        // the handler below logs that second failure instead of letting it escape.
        String msg = "Class '" + slashedClassName + "' could not be processed by '" + MiscUtil.dumpToString(cbp) + "'";
        LOG.errorToConsole(msg, t);
      }
      catch (Throwable t2) {
        LOG.error("Failed to report CBP processing error for class '" + slashedClassName + "'", t2);
      }
    }
    // A null result is only reported, with a new Exception supplying the stack trace; it is still
    // returned and handed to the next processor.
    if (result == null && bytecode != null) {
      LOG.error("WARNING: CBP " + MiscUtil.identityToString(cbp.getClass()) + " returned null", new Exception());
    }
    // Change is judged by reference: a processor that edits the input array in place and returns
    // it counts as unchanged and is not logged.
    if (result != bytecode) {
      bytecode = result;
      if (specific && LOG.isInfoEnabled()) {
        LOG.info("Class '" + slashedClassName + "' processed by '" + MiscUtil.dumpToString(cbp) + "'.");
      }
    }
    return bytecode;
  }

  /**
   * Runs the global processors, then the loader's managed processors.
   */
  public byte[] processManaged(Module m, ClassLoader cl, String slashedClassName, byte[] bytecode) {
    // Changes made by global processors are logged and those by managed ones are not; the
    // stopwatch stops in finally, so time is recorded even when runProcessor rethrows.
    StopWatch sw = PerfTimer.start("processManagedClass");
    try {
      bytecode = runProcessors(m, cl, slashedClassName, globalProcessors, bytecode, true);
      bytecode = runProcessors(m, cl, slashedClassName, managedRegistry(cl).getUnnamed(), bytecode, false);
    }
    finally {
      sw.stop();
    }

    return bytecode;
  }

}
