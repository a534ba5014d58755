package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Provides API to manage ClassBytecodeProcessors registered per class-loaders.
 */
public class BytecodeProcessorManager {
  private static final RebelLog logger = RebelLog.getInstance("Core-SDK");

  /**
   * Both ids embed this manager's identity, so two managers never share a slot in a loader's
   * ClassLoaderStates, and the normal and managed registries never collide.
   */
  private final String cbpsId = "cbps-" + RebelJarUtil.identityToString(this);
  private final String mcbpsId = "mcbps-" + RebelJarUtil.identityToString(this);

  /**
   * Managed processors are global and not keyed by class name, so every managed class runs through
   * all of them.
   */
  private final List managedProcessors = new CopyOnWriteArrayList();
  private final ClassBytecodeProcessors classProcessorRegistry = new ClassBytecodeProcessors();
  private final ClassBytecodeProcessors staticProcessorRegistry = new ClassBytecodeProcessors();


  /**
   * Creates the per-loader registry lazily; the check and the put share the states lock so that
   * concurrent first calls for one loader end up with the same registry.
   */
  private ClassBytecodeProcessors getRegistry(ClassLoader l, String id) {
    ClassLoaderStates states = ClassLoaderStates.forLoader(l);

    synchronized (states) {
      ClassBytecodeProcessors rv = (ClassBytecodeProcessors) states.get(id);
      if (rv == null) states.put(id, rv = new ClassBytecodeProcessors());
      return rv;
    }
  }

  // for CBPs
  private ClassBytecodeProcessors getCbpsRegistry(ClassLoader l) {
    return getRegistry(l, cbpsId);
  }

  // for managed CBPs
  private ClassBytecodeProcessors getManagedRegistry(ClassLoader l) {
    return getRegistry(l, mcbpsId);
  }

  /**
   * Registers new ClassBytecodeProcessor for the specified class.
   *
   * @param c class name
   * @param p class processor
   */
  public void addClassProcessor(String c, ClassBytecodeProcessor p) {
    // Names are stored in slash form, e.g. "a.b.C" becomes "a/b/C", so transformClass only matches
    // a className given in that form.
    classProcessorRegistry.addProcessorFor(c.replace('.', '/'), p);
  }

  /**
   * Registers new ClassBytecodeProcessor for the specified class-loader and class.
   *
   * @param l class-loader
   * @param c class name
   * @param p class processor
   */
  public void addLoaderClassProcessor(ClassLoader l, String c, ClassBytecodeProcessor p) {
    getCbpsRegistry(l).addProcessorFor(c.replace('.', '/'), p);
  }

  /**
   * Registers new ClassBytecodeProcessor for the specified classes.
   *
   * @param c class names
   * @param p class processor
   */
  public void addClassProcessors(String[] c, ClassBytecodeProcessor p) {
    for (int i = 0; i < c.length; i++)
      classProcessorRegistry.addProcessorFor(c[i].replace('.', '/'), p);
  }

  /**
   * Registers new ClassBytecodeProcessor for the specified class-loader and classes.
   *
   * @param l class-loader
   * @param c class names
   * @param p class processor
   */
  public void addLoaderClassProcessors(ClassLoader l, String[] c, ClassBytecodeProcessor p) {
    for (int i = 0; i < c.length; i++)
      getCbpsRegistry(l).addProcessorFor(c[i].replace('.', '/'), p);
  }

  /**
   * Registers new ClassBytecodeProcessor for the specified class-loader.
   *
   * @param l class-loader
   * @param p class processor
   */
  public void addLoaderProcessor(ClassLoader l, ClassBytecodeProcessor p) {
    getCbpsRegistry(l).addProcessor(p);
  }

  /**
   * Registers new ClassBytecodeProcessor for the specified class.
   *
   * @param c class name
   * @param p class processor
   */
  public void addStaticClassProcessor(String c, ClassBytecodeProcessor p) {
    staticProcessorRegistry.addProcessorFor(c.replace('.', '/'), p);
  }

  /**
   * Registers new ClassBytecodeProcessor, either as a managed or as a normal one.
   *
   * @param p       class processor
   * @param managed true for managed processor
   */
  public void addProcessor(ClassBytecodeProcessor p, boolean managed) {
    if (managed) managedProcessors.add(p);
    else classProcessorRegistry.addProcessor(p);
  }

  /**
   * Registers new ClassBytecodeProcessor for the specified class-loader.
   *
   * @param l       class-loader
   * @param p       class processor
   * @param managed true for managed processor
   */
  public void addLoaderProcessor(ClassLoader l, ClassBytecodeProcessor p, boolean managed) {
    // A non-managed processor goes into the loader's normal registry instead.
    if (managed) getManagedRegistry(l).addProcessor(p);
    else addLoaderProcessor(l, p);
  }

  /**
   * Unregisters ClassByteProcessor (both managed and normal ones).
   *
   * @param p Class processor
   */
  public void removeProcessor(ClassBytecodeProcessor p) {
    classProcessorRegistry.removeProcessor(p);
    managedProcessors.remove(p);

    // The processor may have been added for any loader, so every known loader is scanned; loaders
    // that never got a registry have no slot and are skipped.
    for (Iterator it = ClassLoaderStates.all().iterator(); it.hasNext(); ) {
      ClassLoaderStates states = (ClassLoaderStates) it.next();
      ClassBytecodeProcessors registry;
      registry = (ClassBytecodeProcessors) states.get(cbpsId);
      if (registry != null) registry.removeProcessor(p);
      registry = (ClassBytecodeProcessors) states.get(mcbpsId);
      if (registry != null) registry.removeProcessor(p);
    }
  }

  /**
   * Unregisters Class-loader.
   *
   * @param l The Class-loader to unregister.
   */
  public void unregisterLoader(ClassLoader l) {
    classProcessorRegistry.removeProcessorsOf(l);
    // A managed processor is dropped when its own class was defined by l; l must not be null, or
    // equals throws.
    for (Iterator it = managedProcessors.iterator(); it.hasNext(); ) {
      ClassBytecodeProcessor p = (ClassBytecodeProcessor) it.next();
      if (l.equals(p.getClass().getClassLoader()))
        managedProcessors.remove(p);
    }

    for (Iterator it = ClassLoaderStates.all().iterator(); it.hasNext(); ) {
      ClassLoaderStates states = (ClassLoaderStates) it.next();
      ClassBytecodeProcessors registry;
      registry = (ClassBytecodeProcessors) states.get(cbpsId);
      if (registry != null) registry.removeProcessorsOf(l);
      registry = (ClassBytecodeProcessors) states.get(mcbpsId);
      if (registry != null) registry.removeProcessorsOf(l);
    }
  }

  /**
   * Transform the bytecode of the class using the registered CBPs. The transformation proceeds in the following order:
   * <p/>
   * 1. Global CBPs with empty className
   * <p/>
   * 2. Class-loader CBPs with empty className
   * <p/>
   * 3. Global CBPs with matching className
   * <p/>
   * 4. Class-loader CBPs with matching className
   *
   * @param l         The ClassLoader of the class to transform
   * @param className Class name to transform
   * @param bytecode  The class. bytecode
   * @return The transformed classes bytecode.
   */
  public byte[] transformClass(ClassLoader l, String className, byte[] bytecode) {
    // Each step gets the previous step's output, so the order is part of the contract; only the
    // name-matched steps are tracked.
    bytecode = runProcessors(l, className, bytecode, classProcessorRegistry.getProcessors(), false);
    bytecode = runProcessors(l, className, bytecode, getCbpsRegistry(l).getProcessors(), false);
    bytecode = runProcessors(l, className, bytecode, classProcessorRegistry.getProcessorsFor(className), true);
    bytecode = runProcessors(l, className, bytecode, getCbpsRegistry(l).getProcessorsFor(className), true);

    return bytecode;
  }

  /**
   * Transform (static) class using the registered CBPs.
   *
   * @param className Classname to transform
   * @param bc        The class. bytecode
   * @return The transformed classes bytecode.
   */
  public byte[] transformStatic(String className, byte[] bc) {
    // No class loader exists here, so processors receive null for it.
    List processors = staticProcessorRegistry.getProcessorsFor(className);
    return runProcessors(null, className, bc, processors, true);
  }

  /**
   * A null list means nothing is registered, and the bytes come back unchanged.
   */
  private static byte[] runProcessors(ClassLoader l, String name, byte[] bytes, List processors, boolean track) {
    if (processors != null) {
      for (Iterator it = processors.iterator(); it.hasNext(); ) {
        ClassBytecodeProcessor p = (ClassBytecodeProcessor) it.next();
        bytes = runProcessor(l, name, bytes, p, track);
      }
    }
    return bytes;
  }

  private static byte[] runProcessor(ClassLoader l, String name, byte[] bytes, ClassBytecodeProcessor p, boolean track) {
    // The input is kept to detect a change by reference; if process or the check throws, bytes is
    // set back to the input and the chain continues with it.
    byte[] orig = bytes;
    try {
      bytes = p.process(l, name, bytes);
      InternalFactory.getInstance().getClassBytecodeProcessorIntegration().verifyClassBytes(bytes);

    } catch (Throwable t) {
      bytes = orig;
      // Exceptions the integration marks as ignored reach the caller instead of being logged.
      if (InternalFactory.getInstance().getClassBytecodeProcessorIntegration().isIgnoredException(t)) {
        RebelJarUtil.rethrow(t);
      }

      // Linkage errors from this product's own packages and any ClassCircularityError are
      // rethrown; everything else is logged and swallowed, so one failing processor does not stop
      // the chain.
      if ((t instanceof LinkageError && t.getClass().getName().startsWith("com.talnolio.")) ||
          t instanceof ClassCircularityError) {
        RebelJarUtil.rethrow(t);
      }
      // Building the message calls dumpToString on the processor, which may itself throw, so
      // reporting is guarded.
      try {
        String msg = "Class '" + name + "' could not be processed by '" + RebelJarUtil.dumpToString(p) + "'";
        logger.errorEcho(msg, t);
      } catch (Throwable t2) {
        // reporting errors shouldn't hurt
      }
    }

    // CBP incorrectly returned null
    if (bytes == null && orig != null)
      logger.error("WARNING: CBP " + RebelJarUtil.identityToString(p.getClass()) + " returned null", new Exception());

    // The check is by reference: a new but equal array counts as a change, while an array edited
    // in place and returned does not.
    if (bytes != orig) {
      orig = bytes;
      // Usage and info logging happen only for tracked runs.
      if (track) RebelUsageTracker.addCbp(p.getClass().getName());
      if (track && logger.isInfoEnabled())
        logger.info("Class '" + name + "' processed by '" + RebelJarUtil.dumpToString(p) + "'.");
    }

    return orig;
  }

  /**
   * Transforms managed class (using managed CBPs for the specific class-loaders).
   *
   * @param l         ClassLoader
   * @param className Classname
   * @param bytecode  the class bytecode
   * @return the (managed) class bytecode after CBPs
   */
  public byte[] transformManaged(ClassLoader l, String className, byte[] bytecode) {
    // The stop watch may be null; finally stops it on both return and exception.
    PerfTimer stopWatch = PerfTimer.createStopWatch("processManagedClass");
    try {
      // The global managed processors run first and are tracked; the loader's own managed ones run
      // after them and are not.
      bytecode = runProcessors(l, className, bytecode, managedProcessors, true);
      return runProcessors(l, className, bytecode, getManagedRegistry(l).getProcessors(), false);
    } finally {
      if (stopWatch != null) stopWatch.stop();
    }
  }
}
