/*
 * Transforms one class's bytes for one definition. It skips excluded names, registers the class's
 * resource so it can become updateable, and checks that its supertypes permit reloading. It then
 * returns cached transformed bytes when the class cache has them, or runs the transform pipeline
 * with retries when code grows too large. One instance serves one transform() call; its flags are
 * set by earlier steps and read by later ones, so the step order inside transform() matters. Fresh
 * results are stored in the class cache and handed to a ReloadTask that runs when the reload scope
 * exits.
 */
package com.talnolio.javarebel;

import java.lang.Module;

import com.talnolio.jrebelbase.SharedStateObject;
import com.talnolio.jrebelbase.Tagged;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.util.BootstrapPath;
import com.talnolio.jrebelbase.util.RedefineTracker;
import com.talnolio.reload.CacheKey;
import com.talnolio.reload.ClassBytes;
import com.talnolio.reload.ClassBytesCache;
import com.talnolio.reload.ClassCache;
import com.talnolio.reload.ClassChangeDetector;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;
import com.talnolio.reload.StorageMode;
import com.talnolio.reload.TypeHierarchy;

import java.lang.reflect.Modifier;

import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ClassTransformation {
  private static final Logger2 log = Logger2.getLogger("Transform");
  private static final Configuration configuration = ConfigurationFactory.getInstance();
  final ClassLoader loader;
  private final Module module;
  private final Class<?> clazz;
  final String className;
  /**
   * className after ReloadSupport.stripMarker, or null for an empty name. When it differs from
   * className, the supertype checks in checkReloaded and checkInterfaces do nothing.
   */
  private final String baseName;
  private final byte[] originalBytes;
  private final ClassFilter3 classRule;
  private final boolean hasRule;
  /**
   * Set by registerResource, or later by checkUpdateable; stays null when the loader has no
   * registry.
   */
  private ClassLoaderRegistration resourceRegistry = null;
  private final ReloadModuleGroup reloadContext;
  /**
   * Overwritten by each doTransform attempt from its strategy; when false, scheduleReload stores
   * nothing in the class cache.
   */
  private boolean instrumentable = true;
  /**
   * Set by checkUpdateable and passed to StorageMode.select, so it must be final before
   * reloadOptions is first called.
   */
  private boolean needsInit;
  private boolean reloadEnabled;
  private boolean usesContext = false;
  /**
   * Turned on by registerResource when a resource is found or by checkUpdateable, and off again
   * for bootstrapped boot classes; it drives strategy choice, caching and statistics.
   */
  private boolean updateable = false;
  /**
   * True only after reloadTransform served bytes from the class cache.
   */
  private boolean recorded = false;
  
  private final boolean bootClass;
  private final boolean retransforming;

  ClassTransformation(Module module, ClassLoader loader, String className, byte[] originalBytes, Class<?> clazz) {
    this.className = className;
    this.loader = loader;
    this.module = module;
    this.clazz = clazz;
    this.originalBytes = originalBytes;
    this.baseName = StringUtils.isEmpty(className) ? null : ReloadSupport.stripMarker(className);
    this.reloadContext = ReloadSupport.forLoader(loader);
    classRule = baseName != null ? ClassFilterRegistry.findFilter(loader, baseName) : null;
    hasRule = classRule != null;
    // With no filter rule, reloading stays enabled. With a rule, it is enabled only when the rule
    // also matches the class by name alone.
    reloadEnabled = !hasRule || classRule.matchesName(baseName);
    
    bootClass = BootstrapPath.isBootClass(loader, baseName);
    // Only boot-path classes qualify: a defined class being retransformed while TransformingState
    // is inactive, or a new class whose bytes are not yet bootstrapped. It selects the
    // frame-fixing flags in doTransform and the boot strategy in createWriter.
    retransforming = bootClass &&
      (
        clazz != null && RedefineTracker.isRetransforming(clazz) && !TransformingState.isActive() ||
        clazz == null && !BytecodeTransformer.isBootstrapped(new ClassFileReader(originalBytes))
      );
  }

  /**
   * Every early exit returns originalBytes, not the preprocessed bytes: null or empty input,
   * skipped names, unparsable bytes, module descriptors and a failed supertype lookup.
   * registerResource must run before checkUpdateable because it may already set updateable.
   * checkUpdateable must run before reloadTransform because the cache options depend on updateable
   * and needsInit.
   */
  public byte[] transform() {
    if (originalBytes == null || originalBytes.length == 0) {
      return originalBytes;
    } else if (shouldSkip()) {
      // Both dumps get the untouched bytes so the instrumented stage matches what the JVM
      // receives.
      ClassDumper.getInstance().dumpClass(className, originalBytes, ClassStage.ORIGINAL, loader);
      ClassDumper.getInstance().dumpClass(className, originalBytes, ClassStage.INSTRUMENTED, loader);
      return originalBytes;
    }

    // Before the VM has finished booting, loading this one loader class is reported with the
    // current stack trace.
    if ((!VmBooted.booted) && (baseName.equals("weblogic/utils/classloaders/GenericClassLoader"))) {
      log.error("Weblogic GenericClassLoader loaded from", new Exception());
    }

    registerResource();
    // May differ from originalBytes: the main-method transform runs on every class, and
    // boot-loader classes also pass through the boot class processors.
    byte[] bytes = loadOriginal();
    ClassFileReader reader;
    try {
      reader = new ClassFileReader(bytes);
    } catch (RuntimeException e) {
      log.warn("Skipped transforming '{}' as it appers to be malformed.", className, e);
      return originalBytes;
    }

    // module descriptors are left untouched
    if ((reader.getAccess() & Opcodes.ACC_MODULE) != 0) {
      return originalBytes;
    }

    // An already updateable boot class whose bytes are bootstrapped is downgraded. checkUpdateable
    // is then skipped, so needsInit keeps its default of false.
    if (updateable && bootClass && BytecodeTransformer.isBootstrapped(reader)) {
      updateable = false;
      log.info("Class {} made non-updateable due to it being bootstrapped", className);
    } else {
      try {
        checkUpdateable(reader, bytes);
      } catch (ClassLookupException e) {
        return originalBytes;
      } catch (UnsupportedSuperclassException e) {
        log.info("Generated dummy replacement class for '{}' because it extends a final class, an inacessible class or an interface.", className);
        ReloadSupport.markClassChanged(className, loader);
        reloadContext.markReloaded(baseName.replace('/', '.'));
        bytes = ReplacementClassFactory.generateReplacementBytes(className.replace('/', '.'));
        reader = new ClassFileReader(bytes);
      }
    }

    // null means the cache was not consulted or missed. Only freshly transformed bytes are
    // scheduled, because a cache hit has already registered its key with ReTransformCache.
    byte[] replaced = reloadTransform(reader, bytes);
    if (replaced == null) {
      replaced = transformWithRetry(reader, bytes);
      scheduleReload(replaced);
    }

    recordStatistics(replaced);
    return replaced;
  }

  /**
   * Both the cache lookup and the cache store call this after checkUpdateable, so they see the
   * same updateable and needsInit values.
   */
  private StorageMode reloadOptions() {
    return StorageMode.select(updateable, needsInit);
  }

  /**
   * Skipped during shutdown. The class-cache store uses the same condition as reloadTransform's
   * lookup, plus instrumentable. A ReloadTask is queued for scope exit when a key came back, or,
   * without a key, when redefine-class mode is on before any reload; that task then keeps the raw
   * transformed bytes in BytecodeCache.
   */
  private void scheduleReload(byte[] bytes) {
    if (VmBooted.shutdownInProgress) {
      return;
    }

    CacheKey key = null;
    if (instrumentable && (!updateable || ReloadState.beforeReload()) && reloadEnabled) {
      key = ClassCache.getInstance().store(baseName, originalBytes, bytes, reloadOptions());
    }

    if (key != null || RebelFlags.isRedefineClass() && ReloadState.beforeReload()) {
      ReloadScope.runOnExit(new ReloadTask(this, key, bytes));
    }
  }

  /**
   * Counts each class that reaches this point in the memory report before dumping its original
   * stage.
   */
  private byte[] loadOriginal() {
    MemoryPerfReporter.originalClasses++;
    MemoryPerfReporter.originalClassMemory += originalBytes.length;
    ClassDumper.getInstance().dumpClass(className, originalBytes, ClassStage.ORIGINAL, loader);

    byte[] bytes = MainMethodTransformer.transform(originalBytes);

    // Only the boot loader (null) gets the boot class processors.
    if (loader != null) {
      return bytes;
    }
    return SDKIntegrationImpl.getInstance().runBootClassProcessors(module, baseName, bytes);
  }

  /**
   * A class counts as application code when the updateable strategy was built (usesContext), or
   * when updateable bytes came from the cache (recorded), where no strategy is built. Everything
   * else counts as system code. Class info is resolved only in that cached updateable case.
   */
  private void recordStatistics(final byte[] bytes) {
    MemoryPerfReporter.transformedClassMemory += bytes.length;
    if (usesContext || (updateable && recorded)) {
      MemoryPerfReporter.updateableClasses++;
      MemoryPerfReporter.updateableClassOriginalUse += originalBytes.length;
      MemoryPerfReporter.updateableClassProcessedUse += bytes.length;
      StatisticsCollectorFactory.getInstance().addStatisticsItem("app-size", "loaded", "1");
    } else {
      MemoryPerfReporter.systemClasses++;
      MemoryPerfReporter.systemClassOriginalUse += originalBytes.length;
      MemoryPerfReporter.systemClassProcessedUse += bytes.length;
    }

    ClassDumper.getInstance().dumpClass(className, bytes, ClassStage.INSTRUMENTED, loader);
    log.dumpClass(className, bytes);

    if (recorded && updateable) {
      reloadContext.markUnversioned(className.replace('/', '.'));
      StopWatch watch = PerfTimer.start("transform#buildInfo");
      try {
        ClassInfoBuilder.resolveClassInfo(className, originalBytes, reloadContext);
      } finally {
        watch.stop();
      }
    }
  }

  /**
   * True for empty names, excluded names and names the bootstrap filter rejects for this loader.
   */
  private boolean shouldSkip() {
    return StringUtils.isEmpty(baseName) || NameUtil.isExcludedName(baseName) || !BootstrapFilter.isAllowed(loader, baseName);
  }

  /**
   * An already defined class continues only if it has a module entry. Excluded,
   * reloading-disabled, currently active and package-info names stay unregistered, as do classes
   * of a loader without a live registry. A found resource makes the class updateable and registers
   * it for change detection. Lookup failures never propagate: StacklessRuntimeException is dropped
   * silently and others are logged.
   */
  private void registerResource() {
    if (clazz != null && !hasCacheEntry(clazz)) {
      return;
    }
    String s = className.replace('/', '.');
    if (configuration.isManagedClassExcluded(loader, s) || SDKIntegrationImpl.isReloadingDisabled(loader) || ActiveTracker.isActive(s) || "package-info".equals(baseName) || baseName.endsWith(".package-info")) {
      return;
    }
    resourceRegistry = ClassLoaderRegistry.getRuntime(loader);
    if (resourceRegistry == null || resourceRegistry.isDestroyed()) {
      if ((loader != null) && (log.isTraceEnabled())) {
        log.trace("Class '" + className + "' transformed in unregistered classloader " + MiscUtil.identityToString(loader));
      }
      return;
    }
    try {
      Resource resource = resourceRegistry.findResourceFor(s);
      if (resource != null) {
        updateable = true;
        StopWatch watch = PerfTimer.start("transform#registerClass");
        try {
          ClassChangeDetector.register(loader, baseName, resource);
        } finally {
          watch.stop();
        }
        if (log.isInfoEnabled())
          log.info(MiscUtil.identityToString(loader) + " instrumented class '" + className + "' from '" + resource + "'.");
      }
    } catch (StacklessRuntimeException e) {
    } catch (Exception e) {
      log.error("Failed to find class resource", e);
    }
  }

  /**
   * Consulted only when the cache is enabled, reloading is enabled for the class, and the class is
   * either not updateable or no reload has happened yet. A hit records its key in ReTransformCache
   * for later retransformation and sets recorded.
   */
  private byte[] reloadTransform(ClassFileReader source, byte[] bytes) {
    if (ClassCache.isEnabled() && (!updateable || ReloadState.beforeReload()) && reloadEnabled) {
      ClassBytes cached = ClassCache.getInstance().load(className, bytes, reloadOptions());
      if (cached != null) {
        ReTransformCache.putCachedEntry(cached.getKey(), loader);
        recorded = true;
        if (updateable) {
          addStubVisitor(source);
        }
        return cached.getBytes();
      }
    }
    return null;
  }

  /**
   * Does nothing unless trace logging is on; otherwise it visits the class with a
   * ClassDescriptionVisitor that has no delegate.
   */
  private void addStubVisitor(ClassFileReader source) {
    if (!log.isTraceEnabled()) {
      return;
    }
    source.accept(new ClassDescriptionVisitor(null), 3);
  }

  /**
   * Updateability is decided here only when registerResource did not already decide it, and only
   * for non-internal classes with a reload group; the original bytes are then kept in the loader's
   * registry or, lacking one, in ClassBytesCache. Any updateable class then has its superclass and
   * interfaces loaded. A lookup failure throws ClassLookupException, which makes transform return
   * the original bytes.
   */
  private void checkUpdateable(ClassFileReader source, byte[] bytes) throws ClassLookupException, UnsupportedSuperclassException {
    if (!updateable && reloadContext != null && !BootstrapFilter.isJRebelInternal(className)) {
      updateable = isUpdateable(source);
      if (updateable) {
        if (log.isInfoEnabled())
          log.info(MiscUtil.identityToString(loader) + " made updateable '" + baseName + "'.");
        if (resourceRegistry == null) {
          resourceRegistry = ClassLoaderRegistry.getRuntime(loader);
        }
        if (resourceRegistry != null) {
          resourceRegistry.registerBytes(baseName.replace('/', '.'), bytes);
        } else {
          ClassBytesCache.register(loader, baseName, bytes);
        }
      }
    }
    if (updateable) {
      Class superClass = loadClass(source.getSuperName().replace('/', '.'));
      checkReloaded(superClass);
      checkInterfaces(source.getInterfaces());
      boolean assignableFrom = SharedStateObject.class.isAssignableFrom(superClass);
      boolean noCache = !hasCacheEntry(superClass);
      // Initialisation is needed only when the superclass is neither a SharedStateObject nor has a
      // module entry.
      needsInit = (!assignableFrom) && (noCache);
    }
  }

  /**
   * Applies only when no marker was stripped from the name: a reloaded superclass that is final,
   * an interface or inaccessible makes the class unsupported.
   */
  private void checkReloaded(Class<?> type) throws UnsupportedSuperclassException {
    if ((className.equals(baseName)) && 
      (VmAccess.isReloaded(type)) && 
      ((AccessFlags.isFinal(type.getModifiers())) || (type.isInterface()) || (!isAccessible(type)))) {
      throw new UnsupportedSuperclassException();
    }
  }

  /**
   * Interfaces fail only on accessibility; one that cannot be loaded aborts with
   * ClassLookupException.
   */
  private void checkInterfaces(String[] names) throws UnsupportedSuperclassException, ClassLookupException {
    if ((!className.equals(baseName)) || (names.length == 0)) {
      return;
    }
    for (String s : names) {
      Class type = loadClass(s.replace('/', '.'));
      if ((VmAccess.isReloaded(type)) && 
        (!isAccessible(type))) {
        throw new UnsupportedSuperclassException();
      }
    }
  }

  /**
   * A ClassChange record whose declared-name set is non-empty and lacks baseName makes the type
   * inaccessible outright. Otherwise public types are accessible, and other types only from the
   * same loader and package. For example, non-public a.b.X seen from a/b/Y in the same loader
   * compares a.b with a.b and is accessible.
   */
  private boolean isAccessible(Class<?> type) {
    ClassChange classInfo = ClassChange.getClassInfo(type);
    if (classInfo != null) {
      if ((classInfo.getDeclaredNames().size() != 0) && (!classInfo.getDeclaredNames().contains(baseName))) {
        return false;
      }
    }
    if (Modifier.isPublic(type.getModifiers())) {
      return true;
    }
    return (type.getClassLoader() == loader) && (packageOf(type.getName()).equals(packageOf(baseName.replace('/', '.'))));
  }

  /**
   * Text before the last dot: a.b.C gives a.b, and a name without dots gives the empty string.
   */
  private static String packageOf(String s) {
    return s.contains(".") ? StringUtils.substringBeforeLast(s, ".") : "";
  }

  private boolean isRetryable(RuntimeException e) {
    return ((e instanceof org.objectweb.asm.MethodTooLargeException)) || 
      ((e instanceof org.objectweb.asm.ClassTooLargeException));
  }

  /**
   * Up to three attempts. The first passes RebelFlags.isForceRetransform() as the splitMethods
   * argument. On a method- or class-too-large error it retries with splitting if the split-method
   * flag is on, then falls back to a small-footprint run without splitting. Errors from that last
   * run, and any other RuntimeException at any step, propagate.
   */
  private byte[] transformWithRetry(ClassFileReader reader, byte[] bytes) {
    try {
      return doTransform(reader, bytes, RebelFlags.isForceRetransform(), false);
    } catch (RuntimeException e) {
      if (!isRetryable(e)) {
        throw e;
      }

      if (RebelFlags.isSplitMethod()) {
        log.warn("Code too large while transforming {}, retrying with method splitting", baseName);
        try {
          return doTransform(reader, bytes, true, false);
        } catch (RuntimeException e2) {
          if (!isRetryable(e2)) {
            throw e2;
          }
        }
      }
      
      log.warn("Code too large while transforming {}, retrying with smaller footprint", baseName);
      return doTransform(reader, bytes, false, true);
    }
  }

  private byte[] doTransform(ClassFileReader reader, byte[] bytes, boolean splitMethods, boolean smallFootprint) {
    if (updateable) {
      // Updateable classes are marked unversioned on every attempt, before the strategy is built.
      reloadContext.markUnversioned(className.replace('/', '.'));
    }
    BaseTransformStrategy strategy = createWriter(reader, smallFootprint);

    if (splitMethods) {
      strategy.enableBridges();
    }
    
    int version = reader.getMajorVersion();
    boolean javassist = baseName.contains("$$_javassist_") || 
        (RebelFlags.getInvalidFrames() != null && baseName.contains(RebelFlags.getInvalidFrames()));
    // Frames are rebuilt for names carrying the fixed generated-name marker or the configured
    // invalid-frames substring, and for retransforming boot classes.
    boolean fixFrames = javassist || retransforming;

    // Examples: a class at V1_6 or later with fixFrames gets COMPUTE_FRAMES and SKIP_FRAMES. The
    // same class without fixFrames gets COMPUTE_MAXS and EXPAND_FRAMES. A class below V1_6 gets
    // COMPUTE_MAXS and SKIP_FRAMES.
    int flags = (version >= Opcodes.V1_6 && fixFrames) ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS;
    
    int jrebel = (version < Opcodes.V1_6 || fixFrames) ? ClassReader.SKIP_FRAMES : ClassReader.EXPAND_FRAMES;
    
    // Frame rewriting is limited to updateable classes that are not interfaces.
    boolean rewriteFrames = updateable && !Modifier.isInterface(reader.getAccess());
    byte[] transformed = ClassTransformPipeline.transform(reader,
      ClassHierarchyWriter.create(module, loader, reader, flags),
      strategy,
      jrebel,
      rewriteFrames
    );
    // Each attempt overwrites this, so scheduleReload sees the value from the attempt that
    // succeeded.
    instrumentable = strategy.isEnabled();
    return transformed;
  }

  
  /**
   * Strategy precedence: a filter rule on an updateable class gives the dynamic proxy strategy.
   * Other updateable classes with a reload group or a Tagged loader get the updateable strategy
   * and set usesContext. Then come sun/invoke/util names, then retransforming boot classes, and
   * anything left gets the system strategy. The TypeCache carries the small-footprint choice and
   * the class's versions into the chosen strategy.
   */
  private BaseTransformStrategy createWriter(ClassFileReader reader, boolean smallFootprint) {
    TypeCache cache = new TypeCache(loader, clazz, smallFootprint, retransforming, ClassVersions.createFromName(reloadContext, className));
    
    if (hasRule && updateable) {
      return ClassTransformPipeline.createDynamicProxyStrategy(className, baseName, reloadContext, cache, reader);
    }
    if (updateable && (reloadContext != null || loader != null && Tagged.class.isAssignableFrom(loader.getClass()))) {
      usesContext = true;
      return ClassTransformPipeline.createUpdateableStrategy(className, baseName, reloadContext, cache, reader);
    }
    if (isSunInvoke(baseName)) {
      return ClassTransformPipeline.createDynInvokeStrategy(baseName, cache);
    }
    if (retransforming) {
      return ClassTransformPipeline.createBootStrategy(baseName, cache);
    }
    return ClassTransformPipeline.createSystemStrategy(baseName, cache);
  }

  private static boolean isSunInvoke(String s) {
    return s.startsWith("sun/invoke/util");
  }

  /**
   * Looks among the classes being defined and those already loaded only: a class loaded from inside
   * this transform would be defined untransformed (the JVM runs no transformer for it).
   */
  private boolean isBootClassName(String s) {
    return hasCacheEntry(findLoaded(s));
  }

  /**
   * Classes being defined, then classes already loaded by this loader; null when neither has it.
   */
  private Class<?> findLoaded(String s) {
    Class<?> found = ClassLoadState.findDefinedClass(s);
    return found != null ? found : LoadedClassFinder.findLoadedClass(loader, s);
  }

  /**
   * Lookup order: findLoaded, then Class.forName without initializing. Not found or a LinkageError
   * becomes ClassLookupException.
   */
  private Class<?> loadClass(String s) throws ClassLookupException {
    Class found = findLoaded(s);
    if (found != null) {
      return found;
    }
    try {
      return Class.forName(s, false, loader);
    } catch (ClassNotFoundException | LinkageError ex) {}
    throw new ClassLookupException();
  }

  /**
   * Serves throughout as the test for a class managed by reload support: ReloadSupport reports a
   * module for it.
   */
  private boolean hasCacheEntry(Class<?> type) {
    return ReloadSupport.getModule(type) != null;
  }

  /**
   * Three routes, checked in order. First, the superclass or any interface is a non-internal
   * loaded class with a module entry. Second, without a filter rule, the enclosing name before the
   * last '$' is such a class, e.g. com/x/Outer$Inner checks com.x.Outer. Third, the name
   * TypeHierarchy derives by stripping generated parts is such a class.
   */
  private boolean isUpdateable(ClassFileReader source) throws ClassLookupException {
    if ((isLoadedClass(source.getSuperName())) || (anyLoaded(source.getInterfaces()))) {
      return true;
    }
    String s;
    if ((!hasRule) && (source.getClassName().contains("$"))) {
      s = StringUtils.substringBeforeLast(source.getClassName(), "$");
      if (!s.isEmpty()) {
        // Prefixes ending in '/' or '$' are not looked up, e.g. com/x/Foo$$Bar yields com/x/Foo$
        // and is skipped.
        if ((!s.endsWith("/")) && (!s.endsWith("$"))) {
          if (hasCacheEntry(LoadedClassFinder.findLoadedClass(loader, s.replace('/', '.')))) {
            return true;
          }
        }
      }
    }
    s = TypeHierarchy.stripGeneratedName(baseName.replace('/', '.'), 
      Modifier.isInterface(source.getAccess()));
    if ((s != null) && (hasCacheEntry(LoadedClassFinder.findLoadedClass(loader, s)))) {
      return true;
    }
    return false;
  }

  /**
   * Never triggers class loading: only classes being defined or already loaded count.
   */
  private boolean isLoadedClass(String s) {
    return (!BootstrapFilter.isJRebelInternal(s)) && (isBootClassName(s.replace('/', '.')));
  }

  /**
   * Stops at the first match; an empty array gives false.
   */
  private boolean anyLoaded(String[] names) throws ClassLookupException {
    for (String s : names) {
      if (isLoadedClass(s)) {
        return true;
      }
    }
    return false;
  }
}
