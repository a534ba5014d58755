/*
 * Rewrites the bytecode of classes that are already loaded by driving
 * Instrumentation.retransformClasses and acting as the transformer the JVM calls back. retransform
 * first filters the candidates, then runs the batch between TransformingState.enter and exit.
 * While that state is active, doTransform builds a visitor chain: each facade class gets its own
 * adapter, and every other class gets a reload or method adapter. A class that succeeds goes into
 * the shared weak set transformedClasses, so later batches skip it. Each result also updates the
 * MemoryPerfReporter counters.
 */
package com.talnolio.javarebel;

import java.lang.Module;

import com.talnolio.jrebelbase.facade.ArrayForwarder;
import com.talnolio.jrebelbase.facade.IdentityFacade;
import com.talnolio.jrebelbase.facade.MonitorFacade;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.reorder.AgentOrchestrator;
import com.talnolio.jrebelbase.SharedStateObject;
import com.talnolio.jrebelbase.Tagged;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.reload.InstrumentationHolder;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Re-transformer of already loaded classes.
 */
public class ClassRetransformer implements ClassFileTransformer {

  private static final Logger2 LOG = Logger2.getLogger("ReTransform");

  /**
   * Weak keys mean a mark never keeps a class from being unloaded. The synchronized wrapper guards
   * each single add, contains and remove call.
   */
  private static final Set<Class<?>> transformedClasses = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>()));

  private static boolean isRetransformedClass(Class<?> clazz) {
    return transformedClasses.contains(clazz);
  }

  private static void markRetransformed(final Class<?> clazz) {
    // Marks a class only while a retransformation is active, that is, between enter and exit in
    // retransformFiltered.
    if (clazz != null && isRetransformEnabled()) {
      transformedClasses.add(clazz);
    }
  }

  private static boolean isRetransformEnabled() {
    return TransformingState.isActive();
  }

  /**
   * These are exactly the facade classes that doTransform maps to dedicated adapters.
   * prepareFastPaths and prepareForReload retransform them as one batch.
   */
  private static final List<Class<?>> fastPathClasses = Arrays.asList(//
      ReloadState.class, //
      MonitorFacade.class, //
      ArrayForwarder.class, //
      VersionedBase.class, //
      ValueConverter.class, //
      IdentityFacade.class, //
      VersionFacade.class, //
      ReflectionFacade.class//
  );

  static {
    // These classes are never retransformed
    transformedClasses.add(SharedStateObject.class);
    // Marking these up front makes retransformFiltered drop them as if they were already done.
    transformedClasses.add(Tagged.class);
  }

  /**
   * Retransform the specified classes.
   * @param clazzes the classes
   */
  public static void retransform(Collection<? extends Class<?>> clazzes) {
    retransformFiltered(InstrumentationHolder.getInstrumentation(), clazzes);
  }

  private static void retransformFiltered(Instrumentation instrumentation, Collection<? extends Class<?>> clazzes) {
    // Without the redefine flag, every call is a no-op.
    if (!RebelFlags.isRedefineClass()) {
      return;
    }

    List<Class<?>> transformable = new ArrayList<Class<?>>();
    for (Class<?> clazz : clazzes) {
      if (clazz == null) {
        continue;
      }

      // A class is kept only if it is unmarked, is not a lambda proxy and has no excluded name.
      // Classes from the bootstrap loader (null) always pass this last test, while other classes
      // need cached bytes. For example, an application class with no cached bytes is skipped
      // silently.
      if (!isRetransformedClass(clazz) && !clazz.getName().contains("$$Lambda")//
          && !NameUtil.isExcludedName(clazz.getName()) //
          && (clazz.getClassLoader() == null || ReTransformCache.hasCachedBytes(clazz))) {
        transformable.add(clazz);
      }
    }

    if (!transformable.isEmpty()) {
      // The try/finally keeps the active state limited to this call, even if retransformation
      // throws, so doTransform ignores retransform requests from elsewhere.
      TransformingState.enter();
      try {
        retransformWithFallback(instrumentation, transformable);
      } finally {
        TransformingState.exit();
      }
    }
  }

  private static void retransformWithFallback(Instrumentation instrumentation, Collection<? extends Class<?>> classes) {
    try {
      // If the batch fails, no class in it is notified. Every class is then retried alone, so one
      // bad class cannot block the rest.
      instrumentation.retransformClasses(classes.toArray(new Class<?>[0]));
      for (Class<?> clazz : classes) {
        notifyClassRetransformed(clazz);
      }
    } catch (Throwable th) {
      Logger2.getLogger("ReTransform").error("Retransformation error", th);
      // Fall back to retransforming the classes one by one
      for (Class<?> clazz : classes) {
        try {

          instrumentation.retransformClasses(clazz);
          notifyClassRetransformed(clazz);
        } catch (Throwable t) {
          Logger2.getLogger("ReTransform").errorToConsole("Failed to retransform class '" + clazz.getName() + "'.", t);
        }
      }
    }
  }

  private static void notifyClassRetransformed(Class<?> clazz) {
    // The agent's own packages are never reported.
    if (!clazz.getName().startsWith("com.talnolio.javarebel.") //
        && !clazz.getName().startsWith("com.talnolio.reload.")//
        && !clazz.getName().startsWith("com.talnolio.jrebelbase.")) {
      RetransformNotifier.notifyRetransform(clazz.getName());
    }
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
      byte[] classfileBuffer) {
    // The callback without a module delegates with a null module.
    return transform(null, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
  }

  public byte[] transform(final Module module, ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    // Bytes pass through unchanged unless the orchestrator reports this agent as last, or reports
    // that the last instrumentation is transforming.
    if (!AgentOrchestrator.areWeLast() && !AgentOrchestrator.isLastInstTransforming()) {
      return classfileBuffer;
    } else {
      return doTransform(module, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    }
  }

  /**
   * Transform class and process it with:
   * <ul>
   * <li>{@link FrameDedupClassVisitor}</li>
   * <li>one of the facade specific handlers, {@link ReloadClassAdapter2} or {@link JrMethodVisitor}</li>
   * </ul>
   */
  public byte[] doTransform(final Module module, ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    // First-time loads (classBeingRedefined null) and excluded names pass through, as do any
    // requests made outside an active retransformation.
    if (!isRetransformEnabled() || classBeingRedefined == null || NameUtil.isExcludedName(className)) {
      return classfileBuffer;
    }

    // java.lang.Object is never retransformed
    if (classBeingRedefined == java.lang.Object.class) {
      return classfileBuffer;
    }

    String jClassName = classBeingRedefined.getName();
    LOG.info("Initializing retransformation of '{}'", jClassName);
    // Stays true unless the reload adapter branch runs. It selects which pair of perf counters is
    // updated.
    boolean isSystem = true;

    ClassFileReader reader = new ClassFileReader(classfileBuffer);
    // Passing the reader lets unchanged parts be copied. COMPUTE_MAXS recomputes max stack and max
    // locals, but not stack map frames.
    ClassWriter classWriter = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);

    ClassVisitor writer = classWriter;
    if (RebelFlags.isCheckBytecode()) {
      writer = new CheckClassAdapter(classWriter, false);
    }

    if (!reader.isJava6OrLater()) {
      writer = new MethodVisitorFactory(writer);// for old classes
    }

    // Visitors wrapped last see events first. The order is the chosen adapter, then
    // FrameDedupClassVisitor, then the optional old-class and check visitors, then the writer.
    writer = new FrameDedupClassVisitor(writer);

    final DelegatingClassVisitor cv;
    if (MonitorFacade.class == classBeingRedefined) {
      cv = new GetMonitorAdapter(writer);
    } else if (ArrayForwarder.class == classBeingRedefined) {
      cv = new ArrayOpRewriter(writer);
    } else if (ReloadState.class == classBeingRedefined) {
      cv = new BeforeReloadAdapter(writer);
    } else if (VersionedBase.class == classBeingRedefined) {
      cv = new ObjectMethodsAdapter(writer);
    } else if (ValueConverter.class == classBeingRedefined) {
      cv = new CastRewriter(writer);
    } else if (IdentityFacade.class == classBeingRedefined) {
      cv = new IfAcmpRewriter(writer);
    } else if (VersionFacade.class == classBeingRedefined) {
      cv = new ReloadCallRewriter(writer);
    } else if (ReflectionFacade.class == classBeingRedefined) {
      cv = new IsAssignableFromAdapter(writer);
    } else {
      // Uses ReloadClassAdapter2 only when the loader has a reload group and the class has a
      // module. Its last argument is true when the superclass has no module. In every other case
      // JrMethodVisitor is used.
      ArgumentSlotClassVisitor cw = new ArgumentSlotClassVisitor(writer);
      ReloadModuleGroup g = ReloadSupport.forLoader(loader);

      if (g == null) {
        cv = new JrMethodVisitor(cw, className);
      } else if (ReloadSupport.getModule(classBeingRedefined) != null) {
        isSystem = false;
        ClassChange info = g.getClassInfo(className);
        cv = new ReloadClassAdapter2(cw, className, info, ReloadSupport.getModule(classBeingRedefined.getSuperclass()) == null);
      } else {
        cv = new JrMethodVisitor(cw, className);
      }
    }

    try {
      // EXPAND_FRAMES hands uncompressed frames to the visitors.
      reader.accept(cv, ClassReader.EXPAND_FRAMES);
      byte[] finalBytecode = classWriter.toByteArray();

      if (isSystem) {
        MemoryPerfReporter.retransformedSystemClasses++;
        // The difference is negative if the rewritten class is smaller.
        MemoryPerfReporter.retransformedSystemClassSizeIncrease += finalBytecode.length - classfileBuffer.length;
      } else {
        MemoryPerfReporter.retransformedReloadableClasses++;
        MemoryPerfReporter.retransformedReloadableClassSizeIncrease += finalBytecode.length - classfileBuffer.length;
      }

      ClassDumper.getInstance().dumpClass(className, finalBytecode, ClassStage.HOTSWAPPED, loader);

      // A class is marked only after success, so a failed class is tried again by a later
      // retransform.
      markRetransformed(classBeingRedefined);
      LOG.info("Completed retransformation of '{}'", jClassName);
      return finalBytecode;
    } catch (Throwable failure) {
      LOG.errorToConsole("Failed retransformation of '{}'", jClassName);
      LOG.error(failure);
      LOG.dumpClassInternal(jClassName, classfileBuffer);
      return classfileBuffer;
    }
  }

  /**
   * Retransforms {@link #fastPathClasses}. If no reload has happened yet, they are unmarked so they can be
   * retransformed again later.
   */
  public static void prepareFastPaths() {
    retransform(fastPathClasses);
    // Before the first reload with no reload trigger, the marks are removed so that
    // prepareForReload can rewrite these classes again later.
    if (!RebelFlags.isTriggerReload() && (ReloadSupport.getReloadGeneration() == 0)) {
      for (final Class<?> fastPath : fastPathClasses) {
        transformedClasses.remove(fastPath);
      }
    }
  }

  /**
   * Initializes data structures used by reload-related code and retransforms {@link #fastPathClasses}.
   */
  public static void prepareForReload() {
    // Runs before the batch so ArrayForwarder's state is set up before its code is rewritten.
    ArrayForwarder.init();
    retransform(fastPathClasses);
  }

}
