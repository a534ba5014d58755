/*
 * Collects class bytecode processors and runs them in a fixed order over a class's bytes before
 * the class is defined. Processors are shared across all loaders, held in this object's own
 * registries, or scoped to one class loader, held in a registry kept in that loader's
 * ClassLoaderStore. Each registry has global processors, run for every class, and processors named
 * for one class. transform, transformManaged and transformPostProcessed each chain a different
 * subset, feeding each output to the next processor. A failing processor is skipped and its input
 * passed on.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class BytecodeProcessorRegistry {

  private static final CoreLogger log = CoreLogger.getInstance("Core-SDK");

  /**
   * Includes this instance's identity in the key so its per-loader entries stay apart from those
   * of other instances using the same store.
   */
  private final String processorKey = "cbps-" + RebelUtils.identityToString(this);

  private final String managedProcessorKey = "mcbps-" + RebelUtils.identityToString(this);
  /**
   * Managed processors run only through transformManaged, ahead of the loader's post registry. The
   * copy-on-write list lets that chain iterate while processors are added or removed.
   */
  private final List<ClassBytecodeProcessor> managedProcessors = new CopyOnWriteArrayList<ClassBytecodeProcessor>();

  private final ProcessorRegistry sharedProcessors = new ProcessorRegistry();
  private final ProcessorRegistry sharedPostProcessors = new ProcessorRegistry();

  private ProcessorRegistry getRegistry(ClassLoader classLoader) {
    return getRegistryFor(classLoader, processorKey);
  }

  /**
   * Returns the registry stored under key in the loader's store, creating and storing an empty one
   * on first use, so later calls for the same loader and key get the same object.
   */
  private ProcessorRegistry getRegistryFor(ClassLoader classLoader, String key) {
    final ClassLoaderStore store = ClassLoaderStore.forLoader(classLoader);
    ProcessorRegistry processors;
    // Locking the store makes the get and the put one step, so two threads cannot each create a
    // registry and lose the other's processors.
    synchronized (store) {
      processors = (ProcessorRegistry)store.get(key);
      if (processors == null) {
        processors = new ProcessorRegistry();
        store.put2(key, processors);
      }
    }
    return processors;
  }

  private ProcessorRegistry getPostRegistry(ClassLoader classLoader) {
    return getRegistryFor(classLoader, managedProcessorKey);
  }

  /**
   * Names are stored in slash form, a.b.C as a/b/C, so lookups in transform match only when
   * className is passed with slashes.
   */
  public void addSharedProcessor(String className, ClassBytecodeProcessor proc) {
    sharedProcessors.addProcessorFor(className.replace('.', '/'), proc);
  }

  public void addLoaderNamedProcessor(ClassLoader classLoader, String className, ClassBytecodeProcessor proc) {
    getRegistry(classLoader).addProcessorFor(className.replace('.', '/'), proc);
  }

  public void addSharedProcessors(String[] classNames, ClassBytecodeProcessor proc) {
    for (int i = 0; i < classNames.length; i++) {
      sharedProcessors.addProcessorFor(classNames[i].replace('.', '/'), proc);
    }
  }

  public void addLoaderNamedProcessors(ClassLoader classLoader, String[] classNames, ClassBytecodeProcessor proc) {
    for (int i = 0; i < classNames.length; i++) {
      getRegistry(classLoader).addProcessorFor(classNames[i].replace('.', '/'), proc);
    }
  }

  public void addLoaderProcessor(ClassLoader classLoader, ClassBytecodeProcessor proc) {
    getRegistry(classLoader).addGlobalProcessor(proc);
  }

  public void addSharedPostProcessor(String className, ClassBytecodeProcessor proc) {
    sharedPostProcessors.addProcessorFor(className.replace('.', '/'), proc);
  }

  public void addGlobalProcessor(ClassBytecodeProcessor proc, boolean managed) {
    if (managed) {
      managedProcessors.add(proc);
    } else {
      sharedProcessors.addGlobalProcessor(proc);
    }
  }

  /**
   * A post processor goes into the loader's registry read by transformManaged, and any other into
   * the registry read by transform.
   */
  public void addLoaderProcessorMode(ClassLoader classLoader, ClassBytecodeProcessor proc, boolean postProcessor) {
    if (postProcessor) {
      getPostRegistry(classLoader).addGlobalProcessor(proc);
    } else {
      addLoaderProcessor(classLoader, proc);
    }
  }

  public void removeProcessor(ClassBytecodeProcessor proc) {
    sharedProcessors.removeProcessor(proc);
    sharedPostProcessors.removeProcessor(proc);
    managedProcessors.remove(proc);

    // Per-loader registries are found by walking every store and reading both of this instance's
    // keys. Stores without them are skipped.
    Iterator it = ClassLoaderStore.allStores().iterator();
    while (it.hasNext()) {
      ClassLoaderStore store = (ClassLoaderStore)it.next();
      ProcessorRegistry reg = (ProcessorRegistry)store.get(processorKey);
      if (reg != null) reg.removeProcessor(proc);

      reg = (ProcessorRegistry)store.get(managedProcessorKey);
      if (reg != null) reg.removeProcessor(proc);
    }
  }

  /**
   * classLoader must not be null, since equals is called on it. A processor matches when its own
   * class was defined by this loader.
   */
  public void removeLoaderProcessors(ClassLoader classLoader) {
    sharedProcessors.removeByLoader(classLoader);
    sharedPostProcessors.removeByLoader(classLoader);

    // Removing from a copy-on-write list while iterating is allowed because the iterator walks a
    // snapshot taken before the loop.
    Iterator it = managedProcessors.iterator();
    while (it.hasNext()) {
      ClassBytecodeProcessor proc = (ClassBytecodeProcessor)it.next();
      if (classLoader.equals(proc.getClass().getClassLoader())) {
        managedProcessors.remove(proc);
      }
    }

    it = ClassLoaderStore.allStores().iterator();
    while (it.hasNext()) {
      ClassLoaderStore store = (ClassLoaderStore)it.next();
      ProcessorRegistry reg = (ProcessorRegistry)store.get(processorKey);
      if (reg != null) reg.removeByLoader(classLoader);

      reg = (ProcessorRegistry)store.get(managedProcessorKey);
      if (reg != null) reg.removeByLoader(classLoader);
    }
  }

  /**
   * Order: shared global, loader global, shared named, loader named. Each step takes the previous
   * output, so a later processor sees earlier changes.
   */
  public byte[] transform(ClassLoader classLoader, String className, byte[] bytes) {
    byte[] newBytes = runProcessors(classLoader, className, bytes, sharedProcessors.getGlobalProcessors(), false);
    newBytes = runProcessors(classLoader, className, newBytes, getRegistry(classLoader).getGlobalProcessors(), false);
    // Only named processors record usage and log when they change the bytes. Global ones run
    // quietly.
    newBytes = runProcessors(classLoader, className, newBytes, sharedProcessors.getProcessors(className), true);
    newBytes = runProcessors(classLoader, className, newBytes, getRegistry(classLoader).getProcessors(className), true);
    return newBytes;
  }

  public byte[] transformPostProcessed(String className, byte[] bytes) {
    byte[] newBytes = runProcessors(null, className, bytes, sharedPostProcessors.getProcessors(className), true);
    return newBytes;
  }

  private static byte[] runProcessors(ClassLoader classLoader, String className, byte[] bytes, List<ClassBytecodeProcessor> processors, boolean invokeSideEffects) {
    // A null list means no processors were ever named for this class, so the bytes pass through
    // unchanged.
    if (processors == null) return bytes;
    Iterator it = processors.iterator();
    while (it.hasNext()) {
      ClassBytecodeProcessor proc = (ClassBytecodeProcessor)it.next();
      byte[] newBytes = runProcessor(classLoader, className, bytes, proc, invokeSideEffects);
      bytes = newBytes;
    }
    return bytes;
  }

  /**
   * Runs one processor and verifies its output. The result is the new bytes, or the input if the
   * processor or the check threw and the error was not rethrown.
   */
  private static byte[] runProcessor(ClassLoader classLoader, String className, byte[] bytes, ClassBytecodeProcessor proc, boolean invokeSideEffects) {
    byte[] newBytes = bytes;
    try {
      // If process or the check throws, newBytes is set back to the input below, so the chain
      // carries on with the bytes it had.
      newBytes = proc.process(classLoader, className, bytes);
      InternalFactory.getInstance().getClassBytecodeProcessorIntegration().verifyClassBytes(newBytes);
    } catch (Throwable t) {
      newBytes = bytes;
      if (InternalFactory.getInstance().getClassBytecodeProcessorIntegration().isIgnoredException(t)) {
        RebelUtils.rethrow(t);
      }
      // LinkageErrors from com.talnolio classes and circularity errors propagate to the
      // class loader. Other failures are logged and swallowed.
      if ((t instanceof LinkageError && t.getClass().getName().startsWith("com.talnolio.")) ||
          t instanceof ClassCircularityError) {
        RebelUtils.rethrow(t);
      }

      try {
        String msg = "Class '" + className + "' could not be processed by '" + RebelUtils.dumpToString(proc) + "'";
        log.errorEcho(msg, t);
      } catch (Throwable te) {}
    }

    // A null result from a processor that returned normally is logged with a fresh exception for
    // its stack trace, and is still returned as the new bytes.
    if (newBytes == null && bytes != null) {
      log.error("WARNING: CBP " + RebelUtils.identityToString(proc.getClass()) + " returned null", new Exception());
    }
    // Change is judged by reference, so a processor that returns the same array, even after
    // editing it in place, is neither counted nor logged.
    if (newBytes != bytes) {
      bytes = newBytes;
      if (invokeSideEffects) UsageStats.registerCbp(proc.getClass().getName());
      if (invokeSideEffects && log.isInfoEnabled()) {
        log.info("Class '" + className + "' processed by '" + RebelUtils.dumpToString(proc) + "'.");
      }
    }

    return bytes;
  }

  public byte[] transformManaged(ClassLoader classLoader, String className, byte[] bytes) {
    // The timer may be null, hence the check in finally. It is stopped however the chain ends.
    PerfTimer timer = PerfTimer.createStopWatch("processManagedClass");
    try {
      byte[] newBytes = runProcessors(classLoader, className, bytes, managedProcessors, true);
      newBytes = runProcessors(classLoader, className, newBytes, getPostRegistry(classLoader).getGlobalProcessors(), false);
      return newBytes;
    } finally {
      if (timer != null) timer.stop();
    }
  }

}
