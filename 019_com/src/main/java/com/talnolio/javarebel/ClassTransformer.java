/*
 * Decides how one class's bytes are rewritten as the class is loaded. transform first skips
 * filtered names, then checks whether the loader has a reloadable resource for the class. It then
 * tries the transformed-class cache; on a miss it may promote the class to reloadable through its
 * supertypes and runs the visitor chain of a chosen strategy, retrying once with a smaller
 * footprint when the output is too large. The flags hasResource, usesHandler, replaced,
 * transformable and fullFootprint are set by earlier steps and read by later ones, so the order of
 * steps inside transform matters.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import java.util.ArrayList;

import com.talnolio.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.util.List;

import org.zeroturnaround.javarebel.Resource;

public class ClassTransformer
{
  static final RebelLogger LOG = RebelLogger.getInstance("Transform");
  private final ClassLoader loader;
  private final String className;
  private final String internalName;
  private final byte[] originalBytes;
  /**
   * Handler found for the internal name; null when the name is empty or no handler is registered.
   */
  private final NameFilter parentInfo;
  private final boolean hasParentInfo;
  private final ReloadModule classGroup;
  /**
   * Stays null until instrumentIfReloadable runs, and after it when the loader has no context.
   */
  private ClassLoaderContext resourceInstrumenter = null;
  private final ReloadModuleGroup loaderGroup;
  /**
   * Cleared when the chosen strategy reports no modification; caching in transform depends on it.
   */
  private boolean transformable = true;
  /**
   * Cleared when SystemStrategy is chosen, before ClassAnalysis reads it in doTransform.
   */
  private boolean fullFootprint = true;
  /**
   * Set only when UpdateableStrategy is chosen; it affects both caching and the statistics bucket.
   */
  private boolean usesHandler = false;
  /**
   * True when the loader has a resource for the class, or when makeUpdatable finds a reloadable
   * supertype.
   */
  private boolean hasResource = false;
  /**
   * True when the returned bytes came from the cache rather than from a fresh transformation.
   */
  private boolean replaced = false;

  
  /**
   * The internal name is null for an empty name, which makes shouldSkipTransform skip the class.
   * The module is the loader group's match for the name, else that group's first module, else null
   * when the loader has no group.
   */
  ClassTransformer(ClassLoader loader, String name, byte[] bytes) {
    this.className = name;
    this.loader = loader;
    this.originalBytes = bytes;
    this.internalName = StringUtils.isEmpty(name) ? null : ReloadRegistry.stripMarker(name);
    this.loaderGroup = ReloadRegistry.getModule(loader);
    this.parentInfo = (this.internalName != null) ? ClassDefiner3.getHandlerForName(this.internalName) : null;
    this.hasParentInfo = (this.parentInfo != null);
    ReloadModule module = null;
    if (this.loaderGroup != null) {
      module = this.loaderGroup.findModule(name);
      if (module == null) {
        module = this.loaderGroup.getFirstModule();
      }
    } 
    this.classGroup = module;
  }

  
  /**
   * Returns the original bytes untouched for skipped classes. instrumentIfReloadable must run
   * before the cache lookups, because hasResource decides whether they apply and with which flag.
   */
  public byte[] transform() {
    if (shouldSkipTransform()) {
      return this.originalBytes;
    }
    
    // Diagnostic only: it logs a stack trace showing who loaded this loader class before boot, and
    // the transformation still goes on.
    if (!VmBooted.booted && this.internalName.equals("weblogic/utils/classloaders/GenericClassLoader")) {
      LOG.error("Weblogic GenericClassLoader loaded from", new Exception());
    }
    
    instrumentIfReloadable();
    byte[] content = readOriginal();

    
    // A null result means no cache hit, and only then is the class transformed and possibly
    // cached; cached bytes are never stored again.
    byte[] out = transformBeforeReload(content);
    
    if (out == null) {
      // This may turn hasResource on, which changes the plugin lookup and the strategy chosen in
      // doTransform.
      makeUpdatable(content);
      out = transformFromPlugins(content);
      
      if (out == null) {
        out = transformSafely(content);
        
        // The result is cached only if the strategy changed the class, and only when no handler
        // strategy was used or aggressive forwarding is off.
        if (this.transformable && (!this.usesHandler || !FeatureFlags.isAggressiveForwarding())) {
          cacheTransformed(out);
        }
      } 
    } 
    recordStats(out);
    return out;
  }

  /**
   * Keyed by internal name and storing both the original and the transformed bytes. The guard is
   * the one transformBeforeReload uses, minus its initialization check.
   */
  private void cacheTransformed(byte[] out) {
    if (AgentConfig.isActive() && !this.hasParentInfo && (!this.hasResource || (ReloadComparator.BeforeReload && AgentConfig.isReloadEnabled())))
    {
      AgentConfig.getCache().store(this.internalName, this.originalBytes, out, this.hasResource);
    }
  }

  /**
   * Counts the read and dumps the untransformed bytes (false flag). All later steps use the bytes
   * ClassSourceLoader returns for the original ones.
   */
  private byte[] readOriginal() {
    TransformStats.readCount++;
    TransformStats.readBytes += this.originalBytes.length;
    ClassDumper.getInstance().dumpClass(this.className, this.originalBytes, false, this.loader);
    return ClassSourceLoader.load(this.loader, this.internalName, this.originalBytes);
  }
  
  /**
   * A class counts as plain unless a handler strategy was used or it is a resource class served
   * from cache. For example, a resource class with replaced set goes to the reload counters even
   * without a handler. The input size is taken from originalBytes and the output size from out.
   */
  private void recordStats(byte[] out) {
    TransformStats.transformedBytes += out.length;
    if (!this.usesHandler && (!this.hasResource || !this.replaced)) {
      TransformStats.plainCount++;
      TransformStats.plainBytes += this.originalBytes.length;
      TransformStats.plainTransformedBytes += out.length;
    } else {
      TransformStats.reloadCount++;
      TransformStats.reloadBytes += this.originalBytes.length;
      TransformStats.reloadTransformedBytes += out.length;
    } 
    ClassDumper.getInstance().dumpClass(this.className, out, true, this.loader);
    // Cached bytes for a reloadable class skip doTransform, so the registry entry is forgotten
    // here and inner classes are collected from the returned bytes.
    if (this.replaced && this.hasResource) {
      ReloadRegistry.forgetClass(this.loader, this.className);
      PerfTimer prof = PerfTimer.start("transform#handleAnon");
      try {
        InnerClassFinder.collectInnerClassesDefault(out, this.className, this.loader);
      } finally {
        // PerfTimer.start can yield null, so stop is guarded.
        if (prof != null) {
          prof.stop();
        }
      } 
    } 
  }
  
  /**
   * An empty or null internal name is skipped here, which lets transform call methods on
   * internalName afterwards.
   */
  private boolean shouldSkipTransform() {
    return (StringUtils.isEmpty(this.internalName) || this.internalName.endsWith("$$C$") || !ReloadClassFilter.shouldTransformClass(this.loader, this.internalName));
  }

  
  private void instrumentIfReloadable() {
    this.resourceInstrumenter = ClassLoaderContexts.get(this.loader);
    // Nothing is looked up when the loader has no context, reloading is disabled for it, or
    // transformation is suppressed; hasResource then stays false.
    if (this.resourceInstrumenter != null && !SDKIntegrationImpl.isReloadingDisabled(this.loader) && !TransformSuppression.isSuppressed()) {
      Resource resource = null;
      try {
        // Resources are looked up by dotted name, for example "a/b/C" becomes "a.b.C". A
        // ResourceNotFoundException is treated the same as no resource.
        resource = this.resourceInstrumenter.findResource(this.internalName.replace('/', '.'));
      } catch (ResourceNotFoundException ignore) {
      } 
      
      this.hasResource = (resource != null);
      if (this.hasResource) {
        ResourceTracker.record(this.loader, this.internalName, resource);
      }
      if (resource != null && LOG.isInfoEnabled()) {
        LOG.info(org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(this.loader) + " instrumented class '" + this.className + "' from '" + resource + "'.");
      }
    } 
  }
  
  /**
   * Returns the cached transformed bytes and marks replaced, or null. Resource classes are looked
   * up only when reloading is enabled and BeforeReload is set.
   */
  private byte[] transformBeforeReload(byte[] src) {
    if (AgentConfig.isActive() && AgentConfig.isInitialized() && !this.hasParentInfo && (!this.hasResource || (AgentConfig.isReloadEnabled() && ReloadComparator.BeforeReload))) {
      
      CacheEntry entry = AgentConfig.getCache().lookup(this.className, src, this.hasResource);
      if (entry != null) {
        this.replaced = true;
        return entry.getBytes();
      } 
    } 
    return null;
  }

  
  /**
   * Its guard requires the agent not to be initialized while transformBeforeReload requires it to
   * be, so within one transform call at most one of the two lookups runs. Only non-resource
   * classes are looked up, with the resource flag false.
   */
  private byte[] transformFromPlugins(byte[] content) {
    if (!AgentConfig.isInitialized() && !this.hasParentInfo && !this.hasResource) {
      CacheEntry entry = AgentConfig.getCache().lookup(this.className, content, false);
      if (entry != null) {
        this.replaced = true;
        return entry.getBytes();
      } 
    } 
    return null;
  }

  
  /**
   * Applies only to non-Java classes not yet known as resources, whose loader has a group, while
   * transformation is not suppressed. When a supertype makes the class reloadable, its bytes go to
   * the loader context if there is one, otherwise to LoaderByteCache.
   */
  private void makeUpdatable(byte[] content) {
    if (!this.hasResource && !ReloadClassFilter.isJavaClass(this.className) && this.loaderGroup != null && !TransformSuppression.isSuppressed()) {
      
      this.hasResource = hasReloadableSupertype(content, this.loaderGroup);
      if (this.hasResource) {
        if (LOG.isInfoEnabled()) {
          LOG.info(org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(this.loader) + " made updateable '" + this.internalName + "'.");
        }
        if (this.resourceInstrumenter != null) {
          this.resourceInstrumenter.updateBytes(this.internalName.replace('/', '.'), content);
        } else {
          
          LoaderByteCache.store(this.loader, this.internalName, content);
        } 
      } 
    } 
  }
  
  /**
   * Only the two size messages trigger a single retry with cutdown set. Any other
   * RuntimeException, or a failure of the retry itself, propagates to the caller.
   */
  private byte[] transformSafely(byte[] content) {
    try {
      return doTransform(content, false);
    } catch (RuntimeException e) {
      if (e.getMessage() != null && (e.getMessage().startsWith("Method code too large") || e.getMessage().startsWith("Class file too large"))) {
        
        LOG.warn("Code too large while transforming " + this.internalName + ", retrying with smaller footprint");
        return doTransform(content, true);
      } 
      throw e;
    } 
  }

  
  /**
   * Events flow from SerialIdInjector through the optional MethodRecordingVisitor, then the
   * strategy's wrapper, then the optional BytecodeCheckVisitor, into the ClassAssembler that
   * produces the bytes.
   */
  private byte[] doTransform(byte[] content, boolean cutdown) {
    if (this.hasResource) {
      ReloadRegistry.forgetClass(this.loader, this.className);
    }
    // This must come before ClassAnalysis is built, because chooseVisitor may clear fullFootprint.
    ClassTransformStrategy visitor = chooseVisitor(content, cutdown);
    ClassAnalysis cv = new ClassAnalysis(content, this.internalName.contains("$$_javassist_"), this.fullFootprint);
    ClassAssembler cw = TypeResolver.create(this.loader, cv);
    
    ClassVisitor next = cw;
    if (FeatureFlags.isCheckBytecode()) {
      next = new BytecodeCheckVisitor(next, false);
    }
    
    ClassVisitor transformed = visitor.wrap(next);


    
    next = wrapWithFixups(transformed, cv);
    next = wrapWithValidation(next);
    
    // The timer label is the visitor's kind, or "other" when the wrapper is not a
    // TransformerVisitor.
    String kind = (transformed instanceof TransformerVisitor) ? ((TransformerVisitor)transformed).kind : "other";
    PerfTimer prof = PerfTimer.start("transform#" + kind);
    try {
      cv.accept(next);
      // An enabled SystemTransformVisitor discards the assembled output, and the input bytes are
      // returned.
      if (transformed instanceof SystemTransformVisitor && ((SystemTransformVisitor)transformed).isEnabled()) {
        return content;
      }
      byte[] result = cw.toByteArray();
      // transformable is updated only on this success path; both exception paths leave it as it
      // was.
      this.transformable = visitor.isModified();
      return result;
    } catch (RebelRuntimeException re) {
      return content;
    } catch (RetryWithReplacementException retry) {
      // the class cannot be transformed: register it and transform a generated stand-in instead
      ReloadRegistry.addPending(this.className.replace('/', '.'), this.loader, retry.getTargetClass());
      // The replacement is sent through transformSafely, so it gets the same size retry and may
      // recurse.
      return transformSafely(ReplacementClassFactory.generateReplacementBytes(this.className.replace('/', '.')));
    } finally {
      if (prof != null) {
        prof.stop();
      }
    } 
  }

  /**
   * Three cases, checked in order. A handler with a resource gives DynamicProxyStrategy, which
   * does not receive cutdown. A resource class whose loader has a group or implements ReloadMarker
   * gives UpdateableStrategy. Everything else gives SystemStrategy with the reduced footprint.
   */
  private ClassTransformStrategy chooseVisitor(byte[] content, boolean cutdown) {
    if (this.hasParentInfo && this.hasResource) {
      boolean isExcluded = this.parentInfo.isExcludedPackage(this.className);
      return new DynamicProxyStrategy(this.className, this.internalName, this.loader, content, isExcluded);
    } 
    if (this.hasResource && (this.loaderGroup != null || (this.loader != null && ReloadMarker.class
        .isAssignableFrom(this.loader.getClass())))) {
      this.usesHandler = true;
      return new UpdateableStrategy(this.className, this.internalName, this.loader, content, cutdown);
    } 
    this.fullFootprint = false;
    return new SystemStrategy(this.className, this.internalName, this.loader, content, cutdown);
  }

  /**
   * Returns cv unchanged when the loader has no group; a null module is passed on, and
   * wrapForGroup treats it as no wrapping.
   */
  public static ClassVisitor wrapForLoader(ClassVisitor cv, String className, ClassLoader loader) {
    ReloadModuleGroup group = ReloadRegistry.getModule(loader);
    if (group != null) {
      ReloadModule module = group.findModule(className);
      return wrapForGroup(cv, className, module);
    } 
    return cv;
  }

  
  public static ClassVisitor wrapForGroup(ClassVisitor cv, String className, ReloadModule rm) {
    // No remapping happens without a module or while BeforeReload is set.
    if (rm == null || ReloadComparator.BeforeReload) return cv;
    
    VersionRemapper remapper = new VersionRemapper(className, rm);
    
    cv = new ForwardingMethodClassVisitor(cv, remapper);
    
    return cv;
  }

  
  /**
   * MethodRecordingVisitor is added only when the analysis asks for method recording.
   */
  private static ClassVisitor wrapWithFixups(ClassVisitor next, ClassAnalysis cv) {
    if (cv.requiresMethodRecording()) {
      next = new MethodRecordingVisitor(next);
    }
    
    return next;
  }

  
  static final BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();
  
  private ClassVisitor wrapWithValidation(ClassVisitor next) {
    return new SerialIdInjector(this, next);
  }

  
  /**
   * The candidates are the non-Java superclass and interfaces, plus the enclosing class for names
   * containing '$' when no handler exists. For example, "com/x/Outer$Inner" adds "com/x/Outer",
   * while "$Foo" gives an empty prefix and is skipped. The result is true as soon as one
   * candidate's defining module group contains it, and false for an empty list.
   */
  private boolean hasReloadableSupertype(byte[] bytes, ReloadModuleGroup group) {
    ClassFileReader reader = new ClassFileReader(bytes);
    List<String> superTypes = new ArrayList();
    addIfRelevant(superTypes, reader.getSuperName());
    addAllIfRelevant(superTypes, ClassCollections.fromArray(reader.getInterfaces()));
    if (!this.hasParentInfo && reader.getName().contains("$")) {
      String possibleEnclosingClass = StringUtils.substringBeforeLast(reader.getName(), "$");
      if (!possibleEnclosingClass.isEmpty()) {
        superTypes.add(possibleEnclosingClass);
      }
    } 
    
    for (String cls : superTypes) {
      try {
        Class<?> superClass = null;
        String typeName = cls.replace('/', '.');
        
        if (this.hasParentInfo) {

          
          // The initialize flag is false, so loading the candidate does not run its static
          // initializers.
          superClass = Class.forName(typeName, false, group.getClassLoader2());
        } else {
          ReloadModule m;

          
          // When stripping the marker leaves the name unchanged, the name has no marker and the
          // group's first module is used; otherwise the module is found from the marked name.
          if (ReloadRegistry.stripMarker(this.className).equals(this.className)) {
            m = group.getFirstModule();
          } else {
            
            m = ReloadRegistry.findModuleByName(this.className);
          } 
          if (m != null) {
            
            superClass = m.loadClass(typeName);
          } else if (LOG.isDebugEnabled()) {
            LOG.trace("did not manage to find module from class name {} in group {}", this.className, group);
          } 
        } 
        
        if (superClass == null) {
          if (LOG.isDebugEnabled()) {
            LOG.trace("did not manage to find class {} in group {}", typeName, group);
          }
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.trace("managed to find class {} in group {}", typeName, group);
          }
          ReloadModule module = ReloadRegistry.getDefiningModule(superClass);
          // The candidate counts only if its defining module's group contains it; a class loaded
          // from elsewhere does not make this class reloadable.
          if (module != null && module.getGroup().containsClass(superClass)) {
            return true;
          }
        } 
      } catch (ClassNotFoundException cnfe) {
        if (LOG.isDebugEnabled()) {
          LOG.trace("super type {} not loaded for proxy class {}", cls, this.className);
        }
      } 
      // The fallback runs for every candidate, including ones that threw ClassNotFoundException or
      // were found but not reloadable.
      if (checkSupertypeFallback(group, cls)) {
        return true;
      }
    } 
    return false;
  }

  
  /**
   * Returns true at the first transitive group that can resolve the internal name. With debug
   * logging on, it also reports candidates that are not loaded in a group's loader.
   */
  private boolean checkSupertypeFallback(ReloadModuleGroup group, String cls) {
    for (ReloadModuleGroup tg : group.getTransitiveGroups()) {
      
      String typeName = cls.replace('/', '.');
      if (tg.canResolve(cls)) {
        LOG.debug("found reloadable syper type {} for {} via fallback", cls, this.className);
        return true;
      } 
      if (LOG.isDebugEnabled()) {
        Object klass = LoadedClassFinder.findLoadedClass(tg.getClassLoader2(), typeName);
        if (klass == null) {
          LOG.debug("Unknown class '" + typeName + "' for '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(tg.getClassLoader2()) + "(" + group
              .describe() + ") " + "' referenced from '" + this.className
              .replace('/', '.') + "'.");
        }
      } 
    } 
    return false;
  }


  
  /**
   * Java platform types, as judged by ReloadClassFilter.isJavaClass, are left out because they
   * cannot make a class reloadable.
   */
  private static void addIfRelevant(List<String> superTypes, String name) {
    if (!ReloadClassFilter.isJavaClass(name)) {
      superTypes.add(name);
    }
  }

  
  private static void addAllIfRelevant(List<String> superTypes, List<String> interfces) {
    for (String name : interfces) {
      if (!ReloadClassFilter.isJavaClass(name)) {
        superTypes.add(name);
      }
    } 
  }
}
