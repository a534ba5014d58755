/*
 * Builds the instrumented bytes for one class as it is loaded or redefined. The constructor
 * records the loader, the name with its marker stripped, the matcher entry and the boot-class
 * status. transform() then runs fixed steps: exclusion checks, resource registration (which may
 * mark the class updateable), preprocessing, the module-info skip, the updateable check against
 * supertypes, then either bytes from the reload service or a fresh rewrite, and finally statistics
 * and recording. The boolean fields carry state between these steps, so their order matters:
 * registerResource and checkUpdateable set updateable, createVisitor sets usesReplacementChain,
 * doTransform sets reloadable, and scheduleReload and recordStatistics read them.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.ManagedClassLoader;
import com.talnolio.jrebelbase.ReflectiveInvocation;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.util.BootClassUtil;
import com.talnolio.jrebelbase.util.RedefinitionState;
import com.talnolio.reload.ClassReloader;
import com.talnolio.reload.LoaderRegistry;
import com.talnolio.reload.ReloadKey;
import com.talnolio.reload.ReloadOptions;
import com.talnolio.reload.ReloadRegistrar;
import com.talnolio.reload.ReloadService;
import com.talnolio.reload.ResourceRegistrar;
import com.talnolio.reload.TypeHierarchy;
import com.talnolio.reload.VersionRegistry;

import java.lang.reflect.Modifier;

import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * transform() changes the flag fields below as it runs, so each flag only reflects the steps that
 * have already run.
 */
public class ClassTransformContext {

  private static final Logger2 LOG = Logger2.getLogger("Transform");

  /**
   * Package-private so DeferredRedefinition can read them; a null loader means the bootstrap
   * loader, which is what prepareBytes tests for.
   */
  final ClassLoader loader;
  final String className;
  /**
   * className with the marker removed by ReloadSupport.stripMarker; checkNotReloaded and
   * checkInterfaces only act when the two names are equal.
   */
  private final String normalizedName;
  /**
   * Null on a first load, and the class being redefined otherwise.
   */
  private final Class<?> targetClass;
  private final Module module;
  private final byte[] originalBytes;
  /**
   * A null entry counts as included, skips the outer-class test in hasReloadableSupertype, and
   * keeps createVisitor off the rewriteUpdateable branch.
   */
  private final ClassMatcher cacheEntry;
  /**
   * May be null, which checkUpdateable tests before making a class updateable.
   */
  private final LoaderRegistry reloadContext;

  /**
   * Resource lookup of the class loader, if any.
   */
  private ResourceHolder resourceRegistry = null;

  /**
   * Has this class been made updateable?
   */
  private boolean updateable = false;

  /**
   * Is this class included in reloading, is added to the reload model.
   */
  private boolean included;

  /**
   * Can this class be safely used in any reloading related logic?
   */
  private boolean reloadable = true;

  /**
   * Should instances of this class be redirected when replacing them?
   */
  private boolean requiresRedirect;

  /**
   * Were the instrumented bytes taken from the reload service?
   */
  private boolean retransformCached = false;

  /**
   * Does the class use replacement chain for forwarding invocations.
   */
  private boolean usesReplacementChain = false;

  /**
   * Is the class a bootstrap class?
   */
  private final boolean bootClass;

  /**
   * Should the instrumentation -- if any -- integrate with boot classes?
   */
  private final boolean bootRedefine;

  private static final Configuration configuration = ConfigurationFactory.getInstance();

  /**
   * Only records state; nothing is rewritten until transform() is called.
   */
  ClassTransformContext(Module module, ClassLoader loader, String className, byte[] originalBytes, Class<?> targetClass) {
    this.className = className;
    this.loader = loader;
    this.module = module;
    this.targetClass = targetClass;
    this.originalBytes = originalBytes;
    this.normalizedName = com.talnolio.reload.ReloadSupport.stripMarker(className);
    this.reloadContext = ClassReloader.getRegistry(loader);

    this.cacheEntry = ClassMatcherFactory.create(loader, normalizedName);
    // The class is included when no matcher exists for the loader and name, or when the matcher
    // accepts it.
    this.included = (cacheEntry == null || cacheEntry.matches(loader, normalizedName));

    // bootRedefine below is true only for a boot class that is either being retransformed while
    // TransformGuard is inactive, or loaded for the first time (targetClass null) and not exempt;
    // && binds tighter than ||, so these are two alternatives inside the outer bootClass test.
    this.bootClass = BootClassUtil.isBootClass(loader, normalizedName);

    // are we supposed to instrument/reload this class at boot-time
    this.bootRedefine = bootClass && (targetClass != null && RedefinitionState.isRetransforming(targetClass)
        && !TransformGuard.isActive()
        || (targetClass == null && !BootClassTransformer.isExempt(new ClassFileReader(originalBytes))));
  }

  /**
   * Every path that leaves the class unchanged returns the very originalBytes array, so the caller
   * can detect "no change" by identity.
   */
  public byte[] transform() {
    // Null or empty input is handed back untouched, before any statistics or recording.
    if(originalBytes == null || originalBytes.length == 0) {
      return originalBytes;
    }
    // Excluded classes are still recorded, once as original and once as instrumented, with
    // identical bytes.
    if(isExcludedFromTransform()) {
      BytecodeRecorder.getInstance().record(className, originalBytes, BytecodeKind.ORIGINAL, loader);
      BytecodeRecorder.getInstance().record(className, originalBytes, BytecodeKind.INSTRUMENTED, loader);
      return originalBytes;
    }

    // Before boot completes, loading this particular loader class is logged with a fresh exception
    // so the stack trace shows who loaded it.
    if(!VmBooted.booted && normalizedName.equals("weblogic/utils/classloaders/GenericClassLoader")) {
      LOG.error("Weblogic GenericClassLoader loaded from", new Exception());
    }

    // Must run before checkUpdateable, because it may set updateable and resourceRegistry, which
    // checkUpdateable then reuses.
    registerResource();
    byte[] bytes = prepareBytes();

    ClassFileReader reader;
    try {
      reader = new ClassFileReader(bytes);
    } catch(RuntimeException e) {
      LOG.warn("Skipped transforming '{}' as it appers to be malformed.", className, e);
      return originalBytes;
    }

    // module-info classes are not transformed
    if((reader.getAccessFlags() & 0x8000) != 0) {
      return originalBytes;
    }
    // An updateable boot class that is exempt is demoted to non-updateable, and in that branch
    // checkUpdateable does not run at all.
    if(updateable && bootClass && BootClassTransformer.isExempt(reader)) {
      updateable = false;
      LOG.info("Class {} made non-updateable due to it being bootstrapped", className);
    } else {
      try {
        checkUpdateable(reader, bytes);
      } catch(ClassResolutionException e) {
        return originalBytes;
      } catch(NonRedefinableException e) {
        LOG.info("Generated dummy replacement class for '{}' because it extends a final class, an inacessible class or an interface.", className);
        ClassReloader.unloadClass(className, loader);
        reloadContext.addForced(normalizedName.replace('/', '.'));
        bytes = DummyClassGenerator.generate(className.replace('/', '.'));
        reader = new ClassFileReader(bytes);
      }
    }

    // Bytes from the reload service take precedence; only a freshly rewritten class schedules a
    // reload and the caching of its bytes.
    byte[] transformed = tryCachedTransform(reader, bytes);
    if(transformed == null) {
      transformed = transformBytes(reader, bytes);
      scheduleReload(transformed);
    }

    recordStatistics(transformed);

    return transformed;
  }

  /**
   * Reads the current flags, so it gives the final values only after checkUpdateable has set
   * requiresRedirect.
   */
  private ReloadOptions reloadOptions() {
    return ReloadOptions.of(updateable, requiresRedirect);
  }

  /**
   * Does nothing before boot completes or while the VM is shutting down.
   */
  private void scheduleReload(byte[] bytes) {
    if(!VmBooted.booted || VmBooted.shutdownInProgress) {
      return;
    }

    // register class with Reloading extensions
    ReloadKey key = null;
    // reloadable comes from the visitor in doTransform; an updateable class is only submitted
    // while ReloadState.beforeReload() holds.
    if(reloadable && (!updateable || ReloadState.beforeReload()) && included) {
      key = ReloadService.getInstance().reload(normalizedName, originalBytes, bytes, reloadOptions());
    }

    // schedule caching of the instrumented bytes for retransformation
    if(key != null || Features.isReloadAllowed() && ReloadState.beforeReload()) {
      MemberRegistry.schedule(new DeferredRedefinition(this, key, bytes));
    }
  }

  /**
   * Counts every class that gets past the exclusion checks. Classes of the bootstrap loader
   * (loader null) also pass through the boot-class processors of the SDK integration.
   */
  private byte[] prepareBytes() {
    TransformStatistics.transformCount++;
    TransformStatistics.originalBytesTotal += originalBytes.length;

    BytecodeRecorder.getInstance().record(className, originalBytes, BytecodeKind.ORIGINAL, loader);

    byte[] bytes = BytecodePreprocessor.preprocess(originalBytes);

    // run boot-class pre-processors if required
    if(loader != null) {
      return bytes;
    } else {
      return SDKIntegrationImpl.getInstance().runBootClassProcessors(module, normalizedName, bytes);
    }
  }

  /**
   * A class counts as "reload" when it was rewritten through the replacement chain, or when it is
   * updateable and its bytes came from the reload service; for example, an updateable class served
   * by tryCachedTransform adds one to reloadCount and its sizes to the reload totals, and all
   * others go to the plain counters.
   */
  private void recordStatistics(byte[] bytes) {
    TransformStatistics.instrumentedBytesTotal += bytes.length;

    if(usesReplacementChain || updateable && retransformCached) {
      TransformStatistics.reloadCount++;
      TransformStatistics.reloadOriginalBytes += originalBytes.length;
      TransformStatistics.reloadInstrumentedBytes += bytes.length;
      StatisticsCollectorFactory.getInstance().addStatisticsItem("app-size", "loaded", "1");
    } else {
      TransformStatistics.plainCount++;
      TransformStatistics.plainOriginalBytes += originalBytes.length;
      TransformStatistics.plainInstrumentedBytes += bytes.length;
    }

    BytecodeRecorder.getInstance().record(className, bytes, BytecodeKind.INSTRUMENTED, loader);
    LOG.dump(className, bytes);

    // Only for updateable classes served from the reload service: the class is registered and its
    // info is written from the original bytes, because doTransform, which would otherwise register
    // it, never ran.
    if(retransformCached && updateable) {
      reloadContext.registerClass(className.replace('/', '.'));
      StopWatch watch = MonitorRegistry.start("transform#buildInfo");
      try {
        ClassFileWriter.write(className, originalBytes, reloadContext);
      } finally {
        watch.stop();
      }
    }
  }

  private boolean isExcludedFromTransform() {
    return (NameUtil.isIgnoredName(normalizedName) || !ClassNameFilter.isIncluded(loader, normalizedName));
  }

  /**
   * Determine whether a class can be loaded as a resource and if so, register the fact.
   */
  private void registerResource() {
    // A redefined class whose existing version has no reload metadata is never registered as a
    // resource.
    if(targetClass != null && !hasReloadMetadata(targetClass)) {
      return;
    }

    String dottedName = className.replace('/', '.');
    // Managed-class exclusions, loaders with reloading disabled, suppressed names and package-info
    // classes all leave updateable false.
    if(configuration.isManagedClassExcluded(loader, dottedName) || SDKIntegrationImpl.isReloadingDisabled(loader) || ReloadSuppressor.isActive(dottedName) || "package-info".equals(normalizedName) || normalizedName.endsWith(".package-info")) {
      return;
    }

    resourceRegistry = ResourceLocator.forLoader(loader);
    // Without a registry, or with a frozen one, the class stays non-updateable at this stage.
    if(resourceRegistry == null || resourceRegistry.isFrozen()) {
      if(loader != null && LOG.isTraceEnabled()) {
        LOG.debug("Class '" + className + "' transformed in unregistered classloader " + MiscUtil.identityToString(loader));
      }
      return;
    }

    Resource resource = null;
    try {
      // updateable is set before the registrar call, so it stays true even if the registration
      // itself throws into the generic catch below, which only logs.
      resource = resourceRegistry.getResource(dottedName);
      if(resource != null) {
        updateable = true;
        StopWatch watch = MonitorRegistry.start("transform#registerClass");
        try {
          ResourceRegistrar.register(loader, normalizedName, resource);
        } finally {
          watch.stop();
        }
        if(LOG.isDebugEnabled()) {
          LOG.info(MiscUtil.identityToString(loader) + " instrumented class '" + className + "' from '" + resource + "'.");
        }
      }
    } catch(ClassResourceMissingException e) {
      // ignored, the class is not registered
    } catch(Exception e) {
      LOG.error("Failed to find class resource", e);
    }
  }

  /**
   * Returns null to make the caller rewrite the class itself: before boot, when the service is
   * off, for an updateable class after reloading has begun, or for a class that is not included.
   */
  private byte[] tryCachedTransform(ClassMetadata metadata, byte[] bytes) {
    if(!VmBooted.booted || !ReloadService.isEnabled() || (updateable && !ReloadState.beforeReload()) || !included) {
      return null;
    }

    ReloadResult result = ReloadService.getInstance().reload(className, bytes, reloadOptions());
    if(result != null) {
      // The key is cached so a later retransformation of this class can get these bytes back;
      // retransformCached then switches recordStatistics to the reload path.
      RetransformCache.cacheReloadable((ReloadKey) result.getKey(), loader);
      retransformCached = true;
      if(updateable) {
        addDebugInfo(metadata);
      }
      return result.getBytes();
    } else {
      return null;
    }
  }

  /**
   * Debug info is only visited when trace logging is on.
   */
  private void addDebugInfo(ClassMetadata metadata) {
    if(!LOG.isTraceEnabled()) {
      return;
    }
    metadata.accept(new DebugInfoVisitor(null), 3);
  }

  /**
   * Determine if the class is redefinable and reloadable.
   */
  private void checkUpdateable(ClassMetadata metadata, byte[] bytes) throws ClassResolutionException, NonRedefinableException {
    // A class not already made updateable by its resource becomes updateable when a supertype, its
    // outer class or its base class is reloadable; its bytes then go to the resource registry if
    // there is one, and to ReloadRegistrar otherwise.
    if(!updateable && reloadContext != null && !NameUtil.isExcludedName(className)) {
      updateable = hasReloadableSupertype(metadata);
      if(updateable) {
        if(LOG.isDebugEnabled()) {
          LOG.info(MiscUtil.identityToString(loader) + " made updateable '" + normalizedName + "'.");
        }
        if(resourceRegistry == null) {
          resourceRegistry = ResourceLocator.forLoader(loader);
        }
        if(resourceRegistry != null) {
          resourceRegistry.register(normalizedName.replace('/', '.'), bytes);
        } else {
          ReloadRegistrar.register(loader, normalizedName, bytes);
        }
      }
    }

    // Loading the superclass can throw ClassResolutionException, which makes transform return the
    // original bytes. requiresRedirect is true only when the superclass is not a
    // ReflectiveInvocation and has no reload metadata.
    if(updateable) {
      Class<?> c = loadClass(metadata.getSuperName().replace('/', '.'));
      checkNotReloaded(c);
      checkInterfaces(metadata.getInterfaces());

      boolean reflectiveInvocation = ReflectiveInvocation.class.isAssignableFrom(c);
      boolean generatedAccessor = !hasReloadMetadata(c);
      requiresRedirect = (!reflectiveInvocation && generatedAccessor);
    }
  }

  /**
   * Throw generation failure if already reloaded class is final, inaccessible or interface
   */
  private void checkNotReloaded(Class<?> c) throws NonRedefinableException {
    // Only applies when the name carried no marker and the superclass has already been reloaded.
    if(className.equals(normalizedName) && VmAccess.isReloaded(c)) {
      if(Modifier.isFinal(c.getModifiers()) || c.isInterface() || !isAccessible(c)) {
        throw new NonRedefinableException();
      }
    }
  }

  /**
   * Throw generation failure if class implements already reloaded inaccessible interface
   */
  private void checkInterfaces(String[] interfaceNames) throws NonRedefinableException, ClassResolutionException {
    // Skipped for marker names and for classes with no interfaces.
    if(!className.equals(normalizedName) || interfaceNames.length == 0) {
      return;
    }

    for(String intf : interfaceNames) {
      Class<?> c = loadClass(intf.replace('/', '.'));
      if(VmAccess.isReloaded(c) && !isAccessible(c)) {
        throw new NonRedefinableException();
      }
    }
  }

  /**
   * Dependency info, when it lists dependents, wins over modifiers: a class whose dependents
   * exclude this one is inaccessible even if public. Otherwise a non-public class counts as
   * accessible only in the same loader and package; for example, a.b.C seen from a/b/D compares
   * "a.b" with "a.b".
   */
  private boolean isAccessible(Class<?> c) {
    DependencyInfo depInfo = DependencyInfo.forClass(c);
    if(depInfo != null && depInfo.getDependents().size() != 0 && !depInfo.getDependents().contains(normalizedName)) {
      return false;
    }

    if(Modifier.isPublic(c.getModifiers())) {
      return true;
    }
    return c.getClassLoader() == loader && packageOf(c.getName()).equals(packageOf(normalizedName.replace('/', '.')));
  }

  /**
   * "a.b.C" gives "a.b"; a name without a dot, such as "C", gives the empty string.
   */
  private static String packageOf(String cn) {
    if(cn.contains(".")) {
      return StringUtils.substringBeforeLast(cn, ".");
    } else {
      return "";
    }
  }

  private boolean isTransformError(RuntimeException e) {
    return (e instanceof CodeSizeException || e instanceof FrameOverflowException);
  }

  /**
   * The first attempt uses the default splitting setting. On a code-size or frame overflow it
   * retries with splitting, if that is allowed, and then with a small footprint. Any other error
   * from the first or the split attempt is rethrown, and whatever the final attempt throws
   * propagates.
   */
  private byte[] transformBytes(ClassFileReader reader, byte[] bytes) {
    try {
      return doTransform(reader, bytes, Features.isSplitByDefault(), false);
    } catch(RuntimeException e) {
      if(isTransformError(e)) {
        if(Features.isSplitAllowed()) {
          LOG.warn("Code too large while transforming {}, retrying with method splitting", normalizedName);
          try {
            return doTransform(reader, bytes, true, false);
          } catch(RuntimeException e1) {
            if(!isTransformError(e1)) {
              throw e1;
            }
          }
        }
        LOG.warn("Code too large while transforming {}, retrying with smaller footprint", normalizedName);
        return doTransform(reader, bytes, false, true);
      }
      throw e;
    }
  }

  /**
   * May run up to three times for one class from transformBytes, and registers the class again on
   * each run.
   */
  private byte[] doTransform(ClassFileReader reader, byte[] bytes, boolean splitMethods, boolean smallFootprint) {
    if(updateable) {
      reloadContext.registerClass(className.replace('/', '.'));
    }

    RewriteContext visitor = createVisitor(reader, smallFootprint);
    if(splitMethods) {
      visitor.enableMethodSplitting();
    }

    boolean buildStackMaps = true;
    int javaVersion = reader.getMajorVersion();

    // 50 is the class file version of Java 6
    if(javaVersion >= 50 && (normalizedName.contains("$$_javassist_") || (Features.getSkipPattern() != null && normalizedName.contains(Features.getSkipPattern()))) || bootRedefine) {
      buildStackMaps = false;
    }

    // For example, major version 52 with stack maps gives client 1 and rewriter 8, 52 without
    // stack maps gives 2 and 4, and 49 gives 1 and 4.
    int clientFlags = (javaVersion >= 50 && !buildStackMaps) ? 2 : 1;
    int rewriterFlags = (javaVersion >= 50 && buildStackMaps) ? 8 : 4;
    byte[] result = ClassRewriter.rewrite(reader, ClassLookupFactory.create(module, loader, reader, clientFlags), visitor, rewriterFlags, updateable && !AccessFlags.hasFlag(reader.getAccessFlags(), 4096));

    // Read later by scheduleReload to decide whether to submit the class for reloading.
    reloadable = visitor.isReloadable();
    return result;
  }

  /**
   * The branches are tried in order: updateable with a matcher entry, then updateable with a
   * registry or a ManagedClassLoader (which sets usesReplacementChain), then the sun/invoke/util
   * prefix, then boot redefinition, and finally the default rewrite.
   */
  private RewriteContext createVisitor(ClassFileReader reader, boolean smallFootprint) {
    RewriteConfig rewriteConfig = new RewriteConfig(loader, targetClass, smallFootprint, bootRedefine, VersionRegistry.forName(reloadContext, className));

    if(updateable && cacheEntry != null) {
      return ClassRewriter.rewriteUpdateable(className, normalizedName, reloadContext, rewriteConfig, reader);
    } else if(updateable && (reloadContext != null || loader != null && ManagedClassLoader.class.isAssignableFrom(loader.getClass()))) {
      usesReplacementChain = true;
      return ClassRewriter.rewriteTracked(className, normalizedName, reloadContext, rewriteConfig, reader);
    }

    if(isSunInternalClass(normalizedName)) {
      return ClassRewriter.rewriteSun(normalizedName, rewriteConfig);
    } else if(bootRedefine) {
      return ClassRewriter.rewriteBoot(normalizedName, rewriteConfig);
    }

    return ClassRewriter.rewriteDefault(normalizedName, rewriteConfig);
  }

  /**
   * Check if the named class has reload metadata.
   *
   * @param name Class or interface name.
   * @return the class is reloadable.
   */
  private boolean isReloadableName(String name) throws ClassResolutionException {
    // Throws ClassResolutionException when the class cannot be found or linked.
    return hasReloadMetadata(loadClass(name));
  }

  /**
   * Find or try to load the class with the classloader we are transforming.
   *
   * @param name Fully-qualified class name.
   * @return the loaded class.
   */
  private Class<?> loadClass(String name) throws ClassResolutionException {
    // Lookups run from cheapest to costliest: the type registry, then classes the loader has
    // already loaded, and only then a real load. forName is called with initialize false, so
    // static initializers do not run during transformation.
    Class<?> c = TypeRegistry.lookup(name);
    if(c != null) {
      return c;
    }

    c = ClassLoaderLookup.findLoaded(loader, name);
    if(c != null) {
      return c;
    }

    // try loading as a last resort
    try {
      return Class.forName(name, false, loader);
    } catch(ClassNotFoundException cnfe) {
      // Missing classes and linkage errors both become ClassResolutionException, which transform
      // answers by returning the original bytes.
      throw new ClassResolutionException();
    } catch(LinkageError le) {
      throw new ClassResolutionException();
    }
  }

  /**
   * A class counts as reloadable exactly when ClassReloader has a module for it.
   */
  private boolean hasReloadMetadata(Class<?> c) {
    return ClassReloader.getModule(c) != null;
  }

  /**
   * Determines whether the superclass, an interface, the outer class or the base class is reloadable.
   *
   * @param metadata metadata of the class being transformed.
   * @return a reloadable supertype was found.
   */
  private boolean hasReloadableSupertype(ClassMetadata metadata) throws ClassResolutionException {
    // Checks run from cheapest to costliest and stop at the first hit: superclass, then
    // interfaces, then outer class, then base class.
    if(isReloadableType(metadata.getSuperName()) || anyReloadableType(metadata.getInterfaces())) {
      return true;
    }

    // for an inner class, check the outer class
    if(cacheEntry == null && metadata.getBinaryName().contains("$")) {
      // Applies only when no matcher entry exists. "a/b/Outer$Inner" gives "a/b/Outer"; "a/b/$X"
      // gives "a/b/" and "a/b/X$$1" gives "a/b/X$", and both are rejected. Only an outer class
      // that is already loaded is consulted.
      String outerName = StringUtils.substringBeforeLast(metadata.getBinaryName(), "$");
      if(!outerName.isEmpty() && !outerName.endsWith("/") && !outerName.endsWith("$")) {
        if(hasReloadMetadata(ClassLoaderLookup.findLoaded(loader, outerName.replace('/', '.')))) {
          return true;
        }
      }
    }

    // A null result means the name has no generated suffix to strip, so there is no base class to
    // consult.
    String baseClassName = TypeHierarchy.stripGeneratedSuffix(normalizedName.replace('/', '.'), AccessFlags.hasFlag(metadata.getAccessFlags(), 4096));
    if(baseClassName != null) {
      Class<?> baseClass = ClassLoaderLookup.findLoaded(loader, baseClassName);
      if(hasReloadMetadata(baseClass)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Excluded names never count as reloadable, and they are never loaded.
   */
  private boolean isReloadableType(String name) throws ClassResolutionException {
    return (!NameUtil.isExcludedName(name) && isReloadableName(name.replace('/', '.')));
  }

  private boolean anyReloadableType(String[] names) throws ClassResolutionException {
    for(String name : names) {
      if(isReloadableType(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Selects the special rewrite used for classes under sun/invoke/util.
   */
  private static boolean isSunInternalClass(String normalizedName) {
    return normalizedName.startsWith("sun/invoke/util");
  }
}
