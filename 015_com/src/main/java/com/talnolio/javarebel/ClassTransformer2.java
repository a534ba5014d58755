/*
 * Rewrites one class's bytes at load time so the class can be reloaded or tracked, and remembers
 * the result for later lookup. transform() runs its steps in a fixed order: skip checks,
 * preprocessing, findResource, makeUpdateable, a class-cache lookup, and on a miss doTransform
 * with a strategy picked by selectStrategy, then cache registration and statistics. Each step sets
 * or reads the instance flags reloadable, inheritsUpdateable, dynamicProxy, patched,
 * stackMapFrames and transformable, so their values depend on that order. A failure to parse the
 * bytes or to load a supertype yields the original bytes. A static per-loader map from class name
 * to cache key feeds getCachedBytes.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.CacheEntry;
import com.talnolio.reload.CacheType;
import com.talnolio.reload.ClassBytesCache;
import com.talnolio.reload.ClassCacheManager;
import com.talnolio.reload.ClassChangeDetector;
import com.talnolio.reload.ClassReloadException;
import com.talnolio.reload.Marker;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadTracker;

import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Class responsible for applying required patches to given class based on its
 * reloadability configuration.
 */
public class ClassTransformer2 {

  static final RebelLogger log = RebelLogger.getInstance("Transform");

  private static final Configuration configuration = ConfigurationFactory.getInstance();

  private final ClassLoader loader;

  private final String className;

  /** slash separated class name */
  private final String internalName;

  private final byte[] originalBytes;

  private final ClassFilter3 classHierarchy;

  private final boolean hasReloadInfo;

  /**
   * Loader runtime found by findResource or makeUpdateable; stays null when the loader has none or
   * findResource returned early.
   */
  private RebelRuntime resourceFinder = null;

  private final ReloadModuleGroup reloader;

  /** determines whether the class is redefinable after transformation */
  private boolean transformable = true;

  /** determines whether the the class extends {@link ReloadableObject} */

  private boolean inheritsUpdateable = false;
  /** determines whether the stackmap frames are preserved */
  private boolean stackMapFrames = true;

  /**
   * determines whether class is treated as a dynamic proxy
   */
  private boolean dynamicProxy = false;

  /**
   * Set by findResource when the runtime has a reloadable resource, or by makeUpdateable from the
   * supertypes or outer class.
   */
  private boolean reloadable = false;

  /**
   * Set only on a class-cache hit; recordStatistics reads it together with reloadable.
   */
  private boolean patched = false;

  ClassTransformer2(ClassLoader loader, String name, byte[] bytes) {
    this.className = name;
    this.loader = loader;
    this.originalBytes = bytes;

    // A null or empty name leaves internalName null, which makes shouldSkipTransform true, so
    // transform() never dereferences it.
    internalName = StringUtils.isEmpty(name) ? null : ModuleRegistry
        .stripVersionSuffix(name);
    reloader = ModuleRegistry.getModuleGroup(loader);
    // No name means no filter; hasReloadInfo is true exactly when a filter was found.
    classHierarchy = internalName != null ? ClassFilterRegistry.findFilter(loader,
        internalName) : null;
    hasReloadInfo = classHierarchy != null;
    if (reloader != null) {
      reloader.getChangesetForName(name);
    }
  }

  public byte[] transform() {

    // Null or empty input is returned before any dumping or statistics.
    if (originalBytes == null || originalBytes.length == 0) {
      return originalBytes;
    }

    if (shouldSkipTransform()) {
      // Skipped classes are dumped at both stages with the same bytes, so the dump shows them as
      // unchanged.
      ClassDumper.getInstance().dumpClass(className, originalBytes, DumpStage.ORIGINAL, loader);
      ClassDumper.getInstance().dumpClass(className, originalBytes, DumpStage.INSTRUMENTED, loader);
      return originalBytes;
    }

    // Before the VM has booted, loading this particular loader class is logged as an error whose
    // stack trace shows the loading site.
    if (!VmBooted.booted && internalName.equals("weblogic/utils/classloaders/GenericClassLoader")) {
      log.error("Weblogic GenericClassLoader loaded from", new Exception());
    }

    // Must precede makeUpdateable, which reads the reloadable and resourceFinder values set here.
    findResource();

    byte[] transformed = applyPreprocessing();

    ClassFileReader reader;
    // If the preprocessed bytes cannot be parsed, the class is loaded unmodified.
    try {
      reader = new ClassFileReader(transformed);
    } catch (RuntimeException e) {
      return originalBytes;
    }

    // Thrown when a supertype cannot be loaded; the class is then loaded unmodified.
    try {
      makeUpdateable(reader, transformed);
    } catch (ClassLoadFailedException e) {
      return originalBytes;
    }

    // A cache hit returns the stored bytes and skips both transformation and registration; null
    // means a miss.
    byte[] instrumented = applyReloadReplacement(transformed);
    if (instrumented == null) {
      instrumented = transformWithRetry(transformed);
      // transformable comes from the chosen strategy and dynamicProxy from selectStrategy, so both
      // are meaningful only after transformWithRetry; proxies are not cached while proxy caching
      // is disabled.
      if (transformable && (!dynamicProxy || !ReloadSettings.isProxyCachingDisabled())) {
        registerReload(instrumented);
      }
    }

    // Runs for cache hits and fresh transforms alike.
    recordStatistics(instrumented);

    return instrumented;
  }

  private void registerReload(byte[] instrumented) {
    // Same condition as the lookup in applyReloadReplacement, so entries are stored only where
    // they would also be looked up: a class that is not reloadable or no reload has happened yet,
    // and no class filter; the cache type is built from the same two flags as the lookup.
    if ((!reloadable || ReloadState.beforeReload()) && !hasReloadInfo) {

      CacheKey result = ClassCacheManager.getInstance().put(internalName, originalBytes, instrumented,
          CacheType.forFlags(reloadable, inheritsUpdateable));
      // A null key means nothing was stored, so getCachedBytes will return null for this class.
      if (result != null) {
        storeResult(result);
      }
    }
  }

  private byte[] applyPreprocessing() {

    // Counted for every class that reaches preprocessing, whatever happens to it afterwards.
    MemoryStats.originalClasses++;
    MemoryStats.originalClassMemory += originalBytes.length;

    ClassDumper.getInstance().dumpClass(className, originalBytes, DumpStage.ORIGINAL, loader);

    // PRE-PROCESSING
    byte[] transformed = MainAwareTransformer.transform(originalBytes);
    // The patcher receives the MainAwareTransformer output, not the original bytes.
    transformed = ClassPatcher.patch(loader, internalName, transformed);
    return transformed;
  }

  private void recordStatistics(byte[] instrumented) {

    MemoryStats.transformedClassMemory += instrumented.length;

    // patched is set only on a cache hit, so a freshly transformed class counts as updateable only
    // when selectStrategy flagged it as a dynamic proxy.
    if (dynamicProxy || (reloadable && patched)) {
      MemoryStats.updateableClasses++;
      MemoryStats.updateableClassOriginalUse += originalBytes.length;
      MemoryStats.updateableClassProcessedUse += instrumented.length;

      StatisticsCollectorFactory.getInstance().addStatisticsItem("app-size", "loaded", "1");
    } else {
      MemoryStats.systemClasses++;
      MemoryStats.systemClassOriginalUse += originalBytes.length;
      MemoryStats.systemClassProcessedUse += instrumented.length;
    }

    ClassDumper.getInstance().dumpClass(className, instrumented, DumpStage.INSTRUMENTED, loader);

    log.dump(className, instrumented);

    // Only a reloadable cache hit gets here; it is marked changed as doTransform would have done,
    // and its descriptor is built under a timer.
    if (patched && reloadable) {
      ModuleRegistry.markChanged(loader, className);
      StopWatch descriptor = PerfTimer.start("transform#buildInfo");

      try {
        ReloadModuleGroup module = ModuleRegistry.getModuleGroup(loader);
        DescriptorFactory.create(className, originalBytes, module);
      } finally {
        descriptor.stop();
      }
    }
  }

  private boolean shouldSkipTransform() {
    // The emptiness check comes first, so the suffix, substring and loadability checks never see a
    // null name.
    return StringUtils.isEmpty(internalName) || internalName.endsWith("$$C$")
        || internalName.endsWith("$$F$") || internalName.contains("$$I$_jr$Impl")
        || !ClassFilter2.isLoadable(loader, internalName);
  }

  private void findResource() {
    // Returns with reloadable still false when configuration excludes the class, reloading is
    // disabled for the loader, or ActiveTracker reports the dotted name as active.
    if (configuration.isManagedClassExcluded(loader, internalName.replace('/', '.'))
        || SDKIntegrationImpl.isReloadingDisabled(loader)
        || ActiveTracker.isActive(className.replace('/', '.'))) {

      return;
    }

    resourceFinder = ClassLoaderRegistry.getRuntime(loader);
    if (resourceFinder != null) {
      Resource resource = null;
      try {
        // The lookup uses the dotted name; once a resource is found the class becomes reloadable
        // and is registered for change detection.
        resource = resourceFinder.getReloadableResource(className.replace('/', '.'));
        if (resource != null) {
          reloadable = true;
          ClassChangeDetector.register(loader, internalName, resource);
          if (log.isInfoEnabled()) {
            log.info(RebelUtil.identityToString(loader) + " instrumented class '" + className
                + "' from '" + resource + "'.");
          }
        }
      } catch (RebelRuntimeException ignored) {
      } catch (Exception e) {
        // Other failures are logged while RebelRuntimeException is dropped silently; either way
        // reloadable keeps whatever value it had when the exception was thrown.
        log.error("Failed to find class resource", e);
      }
    }
  }

  private byte[] applyReloadReplacement(byte[] bytes) {
    // Returns null whenever the cache is disabled, the caching condition fails or the lookup
    // misses, which tells transform() to run the full transformation.
    if (ClassCacheManager.isEnabled()) {
      if ((!reloadable || ReloadState.beforeReload())
          && (!hasReloadInfo)) {
        CacheEntry entry = ClassCacheManager.getInstance().lookup(className, bytes, CacheType.forFlags(reloadable, inheritsUpdateable));
        if (entry != null) {
          // Storing the key lets getCachedBytes find these bytes later through the Class object.
          storeResult(entry.getKey());
          patched = true;
          if (reloadable) {
            traceInstrumented(bytes);
          }
          return entry.getBytes();
        }
      }
    }
    return null;
  }

  private void traceInstrumented(byte[] instrumented) {
    // Tracing costs a second parse, so it is done only when trace logging is enabled.
    if (!log.isTraceEnabled())
      return;
    new ClassFileReader(instrumented).accept(new TracingClassVisitor(null), 3);
  }

  private void makeUpdateable(ClassFileReader reader, byte[] transformed)
      throws ClassLoadFailedException {
    // Only classes not yet reloadable, outside the Java class set and whose loader has a module
    // group are checked against their supertypes and outer class.
    if (!reloadable && !ClassFilter2.isJavaClass(className) && this.reloader != null) {
      reloadable = needsUpdateable(reader);
      if (reloadable) {
        if (log.isInfoEnabled()) {
          log.info(RebelUtil.identityToString(loader) + " made updateable '" + internalName + "'.");
        }
        // Reuses the runtime found by findResource, which is still null if that method returned
        // early.
        if (resourceFinder == null) {
          resourceFinder = ClassLoaderRegistry.getRuntime(loader);
        }
        // The preprocessed bytes are kept in the loader runtime under the dotted name or, without
        // a runtime, in ClassBytesCache under the internal name.
        if (resourceFinder != null) {
          resourceFinder.putResource(internalName.replace('/', '.'), transformed);
        } else {
          ClassBytesCache.store(loader, internalName, transformed);
        }
      }
    }
    if (reloadable) {
      // Applies to every reloadable class, however it became reloadable; a superclass that cannot
      // be loaded ends in transform() returning the original bytes.
      inheritsUpdateable = isBaseClass(reader.getSuperName().replace('/', '.'));
    }
  }

  private byte[] transformWithRetry(byte[] transformed) {
    try {
      return doTransform(transformed, false);
    } catch (RuntimeException e) {
      // Only these two size errors are retried, once, with verySmall set; other messages, a null
      // message or a second failure propagate to the caller.
      if (e.getMessage() != null
          && (e.getMessage().startsWith("Method code too large") || e.getMessage().startsWith(
              "Class file too large"))) {
        log.warn("Code too large while transforming " + internalName
            + ", retrying with smaller footprint");
        return doTransform(transformed, true);
      }
      throw e;
    }
  }

  private byte[] doTransform(byte[] updateable, boolean verySmall) {
    // Marking happens before instrumentation, so it stays in place even when the transform aborts
    // or is skipped.
    if (reloadable) {
      ModuleRegistry.markChanged(loader, className);
    }

    // Must come before the reader is built, because selectStrategy sets stackMapFrames, which the
    // reader takes as an argument.
    InstrumentationStrategy strategy = selectStrategy(updateable, verySmall);

    ClassFileReader2 reader = new ClassFileReader2(updateable, internalName.contains("$$_javassist_"), stackMapFrames);

    // Visitors are layered around this writer from the inside out: optional bytecode checker,
    // frame dropper for pre-Java 6 classes, strategy chain, Java 6 compatibility layer, and
    // Sha1Adapter outermost, so reader events reach Sha1Adapter first.
    ClassWriter writer = CommonSuperWriter.create(loader, reader);
    ClassVisitor last = writer;

    if (RebelFlags.isCheckBytecode()) {
      last = new CheckingClassAdapter(last, false);
    }

    ClassVisitor wrapped = strategy.wrap(wrapWithStackFixer(last, reader));

    ClassVisitor cv = wrapWithCompatibility(wrapJava6Compat(wrapped, reader));

    // For example ProxyStrategy yields the timer label transform#dynamicProxy, while a chain not
    // ending in NamedVisitor is timed as transform#other.
    String strategyName = wrapped instanceof NamedVisitor ? ((NamedVisitor)wrapped).strategyName : "other";

    StopWatch timer = PerfTimer.start("transform#" + strategyName);

    try {
      reader.accept(cv);
      // A chain that flags itself as skipped yields the input bytes and leaves transformable at
      // its default of true.
      if (wrapped instanceof FlaggedVisitor && ((FlaggedVisitor)wrapped).isSkipped()) {
        return updateable;
      }
      byte[] result = writer.toByteArray();
      // transformable is updated only after a successful write.
      transformable = strategy.isRedefinable();
      return result;
    } catch (TransformAbortException abort) {
      return updateable;
    } catch (TransformSkipException skip) {
      return updateable;
    } catch (ClassReloadException reloadException) {
      ModuleRegistry.markPendingReload(className.replace('/', '.'), loader, reloadException.getClazz());
      return transformWithRetry(ReplacementClassGenerator2
          .generateReplacementBytes(className.replace('/', '.')));
    } finally {
      // Runs on every exit, including exceptions that propagate.
      timer.stop();
    }
  }

  private InstrumentationStrategy selectStrategy(byte[] updateable, boolean verySmall) {
    InstrumentationStrategy strategy;
    // The first matching branch wins and every branch clears stackMapFrames; for example a
    // reloadable class with a filter gets ProxyStrategy, forced to recompute when the filter
    // matches its name, while a reloadable class without a filter but with a module group or a
    // Marker loader gets UpdateableClassTransformer and is flagged as a dynamic proxy.
    if (hasReloadInfo && reloadable) {
      stackMapFrames = false;
      strategy = new ProxyStrategy(className, internalName, loader, updateable,
          classHierarchy.matchesName(className));
    } else if (reloadable
        && (reloader != null || loader != null && Marker.class.isAssignableFrom(loader.getClass()))) {
      stackMapFrames = false;
      dynamicProxy = true;
      strategy = new UpdateableClassTransformer(className, internalName, loader, updateable, verySmall);
    } else if (InvokeDynamicStrategy.isSunInvokeUtil(internalName)) {
      stackMapFrames = false;
      strategy = new InvokeDynamicStrategy(className, internalName, loader, updateable, verySmall);
    } else {
      stackMapFrames = false;
      strategy = new SystemClassTransformer(className, internalName, loader, updateable, verySmall);
    }
    return strategy;
  }

  /**
   * Used by ProxyStrategy; a loader without a module group gets the visitor back unchanged,
   * otherwise the class's changeset is passed on.
   */
  static ClassVisitor wrapWithReloadVisitor(ClassVisitor cv, String name, ClassLoader loader, ClassDescriptor descriptor) {
    ReloadModuleGroup reloader = ModuleRegistry.getModuleGroup(loader);
    if (reloader != null) {
      return wrapWithClassInfo(cv, name, reloader.getChangesetForName(name), descriptor);
    }
    return cv;
  }

  public static ClassVisitor wrapWithClassInfo(ClassVisitor cv, String name, ReloadModule module, ClassDescriptor descriptor) {
    // Before the first reload, or without a module, nothing is added; afterwards a
    // ConflictMethodGenerator with a VersionRemapper for this name and module is put in front.
    if (module != null && !ReloadState.beforeReload()) {
      VersionRemapper remapper = new VersionRemapper(name, module);
      cv = new ConflictMethodGenerator(cv, remapper, descriptor);
    }
    return cv;
  }

  static ClassVisitor wrapWithNameMapper(ClassVisitor cv, String className, ClassLoader loader) {
    // Before any reload the visitor is returned as is; afterwards, when a changeset exists for the
    // name, other names are remapped while the full and the version-stripped name stay unchanged.
    if (ReloadState.beforeReload()) {
      return cv;
    }
    ReloadTracker reloader = ModuleRegistry.findChangesetByName(className);
    if (reloader != null) {
      String strippedName = ModuleRegistry.stripVersionSuffix(className);
      RemapperBase mapper = new ReloadNameRemapper(className, strippedName,
          reloader, loader);
      cv = new RemappingVisitor(cv, mapper);
    }
    return cv;
  }

  private static ClassVisitor wrapJava6Compat(ClassVisitor cv, ClassFileReader2 reader) {
    // 0x32 is class-file major version 50, the Java 6 format; only that exact version gets the
    // compatibility layer.
    if (reader.getVersion() == 0x32) {
      cv = new Java6CompatVisitor(cv);
    }
    return cv;
  }

  private static ClassVisitor wrapWithStackFixer(ClassVisitor cv, ClassFileReader2 reader) {
    // Classes older than the Java 6 format have their stack map frames dropped.
    if (!reader.isJava6Plus()) {
      cv = new FrameDroppingClassVisitor(cv);
    }
    return cv;
  }

  private ClassVisitor wrapWithCompatibility(ClassVisitor last) {
    // Always becomes the outermost visitor in doTransform.
    return new Sha1Adapter(last);
  }

  private boolean isBaseClass(String name) throws ClassLoadFailedException {
    // java.lang.Object is answered without loading anything.
    if (Object.class.getName().equals(name)) {
      return false;
    }
    try {
      // initialize=false loads the superclass without running its static initializer; any loading
      // failure becomes ClassLoadFailedException, which makes transform() return the original
      // bytes.
      Class<?> base = Class.forName(name, false, loader);
      return ReloadableObject.class.isAssignableFrom(base);
    } catch (ClassNotFoundException e) {
      throw new ClassLoadFailedException();
    } catch (NoClassDefFoundError e) {
      throw new ClassLoadFailedException();
    } catch (LinkageError e) {
      throw new ClassLoadFailedException();
    }
  }

  private boolean isBaseClassByName(String baseName) throws ClassLoadFailedException {
    try {
      // Reloadable here means ModuleRegistry knows a module for the loaded class.
      return isReloadable(Class.forName(baseName, false, loader));
    } catch (ClassNotFoundException e) {
      throw new ClassLoadFailedException();
    } catch (NoClassDefFoundError e) {
      throw new ClassLoadFailedException();
    } catch (LinkageError e) {
      throw new ClassLoadFailedException();
    }
  }

  private boolean isReloadable(Class<?> baseClass) {
    return ModuleRegistry.getModuleForClass(baseClass) != null;
  }

  private boolean needsUpdateable(ClassFileReader reader) throws ClassLoadFailedException {

    // Loads the superclass and each interface that is not a Java class; one with a module is
    // enough, and any that fails to load aborts the transform.
    if (isReloadableName(reader.getSuperName()) || anyReloadable(reader.getInterfaces())) {
      return true;
    }

    // inner classes follow their outer class
    if (!hasReloadInfo && reader.getClassName().contains("$")) {
      // Example: com/a/Outer$Inner gives com/a/Outer; $X gives an empty name, com/a/$X gives
      // com/a/ and Outer$$Lambda gives Outer$, and those three return false.
      String outer = StringUtils.substringBeforeLast(reader.getClassName(), "$");
      if (outer.isEmpty() || outer.endsWith("/") || outer.endsWith("$")) {
        return false;
      }
      // Only an outer class the loader has already loaded counts, so no new class is loaded here.
      Class<?> outerClass = ClassLoaderUtil.findLoadedClass(loader, outer.replace('/', '.'));
      return outerClass != null && isReloadable(outerClass);
    }

    return false;
  }

  private boolean isReloadableName(String name) throws ClassLoadFailedException {
    // Java classes are rejected by name before any loading.
    return !ClassFilter2.isJavaClass(name) && isBaseClassByName(name.replace('/', '.'));
  }

  private boolean anyReloadable(String[] classList) throws ClassLoadFailedException {
    for (String className : classList) {
      if (isReloadableName(className)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stands in for a null bootstrap loader as a map key.
   */
  private static final Object nullLoaderKey = new Object();

  /**
   * Maps each loader key to its classes' cache keys by dotted name; getCachedBytes reads it by
   * Class object.
   */
  private static final Map<Object, Map<String, CacheKey>> transformedClasses = Collections
      .synchronizedMap(new WeakLoaderMap<>());

  private void storeResult(CacheKey result) {
    Object key = loaderKey(loader);
    Map<String, CacheKey> byLoader;

    // Locks the synchronized map itself so the get-then-put is atomic and two threads cannot
    // create separate per-loader maps.
    synchronized (transformedClasses) {
      byLoader = transformedClasses.get(key);
      if (byLoader == null) {
        byLoader = Collections.synchronizedMap(new IdentityWeakMap<>());
        transformedClasses.put(key, byLoader);
      }
    }

    // The key is the dotted name, matching clazz.getName() in getCachedBytes.
    byLoader.put(internalName.replace('/', '.'), result);
  }

  /**
   * Returns null when the loader has no entries, the name has no key, or the class cache no longer
   * holds an entry for that key.
   */
  public static byte[] getCachedBytes(Class<?> clazz) {
    Object loaderKey = loaderKey(clazz.getClassLoader());
    Map<String, CacheKey> byName = transformedClasses.get(loaderKey);
    if (byName != null) {

      CacheKey result = byName.get(clazz.getName());
      if (result != null) {
        CacheEntry entry = ClassCacheManager.getInstance().lookupEntry(result);
        if (entry != null) {
          return entry.getBytes();
        }
      }
    }

    return null;
  }

  private static Object loaderKey(ClassLoader loader) {
    return loader == null ? nullLoaderKey : loader;
  }

}
