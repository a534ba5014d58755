/*
 * Turns one class's incoming bytes into the bytes the JVM will define, and decides along the way
 * whether the class is reloadable. transform drives a fixed sequence: an exclusion check, a
 * resource lookup that may mark the class reloadable, two pre-transforms, and a parse that may
 * also mark it reloadable through a supertype. It then tries three result sources in order: the
 * aggressive cache, the system cache, and a full visitor-chain rewrite with a retry for oversized
 * code. The boolean fields are state that earlier steps set and later steps read, so the step
 * order in transform matters. Statistics, dumps and class info are recorded on whatever result
 * wins.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.talnolio.reload.ClassReloadException;

import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Main worker class, provides facade for performing
 * per-class transformations (reloadability).
 */
public class ClassTransformer3 {

	/**
	 * Logger.
	 */
	static final CoreLogger LOG = CoreLogger.getInstance("Transform");

	private final ClassLoader loader;

	private final String className;

	private final String internalName;

	private final byte[] originalBytes;

	/**
	 * Relevant plugin info for this class
	 */
	private final NameFilter classInfo;
	/**
	 * True when the plugin registry found an entry for the internal name. It selects the proxy
	 * transformer and keeps the class out of cache lookup and storage.
	 */
	private final boolean hasClassInfo;

	/**
	 * Set by lookupResource. When present, checkUpdateable caches newly detected reloadable bytes
	 * here instead of in ClassBytesCache.
	 */
	private ResourceRuntime resourceLoader = null;
	private final ReloadModuleGroup classLoaderGroup;

	/**
	 * Copied from the transformer after a full rewrite. When false, reportTransform is skipped and
	 * the result is not stored in the class cache.
	 */
	private boolean shouldUpdate = true;

	/**
	 * Set in checkUpdateable when a reloadable class's superclass is assignable to MetaBaseObject.
	 * It selects the module suffix used for cache keys.
	 */
	private boolean proxyDetected = false;
	/**
	 * Passed to the class reader in transformWithFootprint. createTransformer runs first and sets
	 * it false on each of its branches, so the reader always receives false.
	 */
	private boolean computeMaxs = true;
	/**
	 * Set only when UpdateableTransformer is chosen. It counts the class as updateable in
	 * recordStats and, under aggressive forwarding, suppresses cache storage.
	 */
	private boolean instrumentedByLoader = false;
	/**
	 * Set by lookupResource when the loader runtime has a resource for the class, or by
	 * checkUpdateable when a supertype comes from a reloadable module.
	 */
	private boolean reloadable = false;

	/**
	 * True when the result came from a class cache lookup rather than from a rewrite.
	 */
	private boolean transformedByAgent = false;

	ClassTransformer3(ClassLoader loader, String className, byte[] originalBytes) {
		this.className = className;
		this.loader = loader;
		this.originalBytes = originalBytes;
		// An empty name leaves internalName null; isExcluded then treats the class as excluded,
		// and the plugin lookup below is skipped.
		this.internalName = StringUtils.isEmpty(className) ? null : ReloadRegistry.stripMarker(className);

		this.classLoaderGroup = ReloadRegistry.getLoaderModule(loader);
		this.classInfo = internalName != null ? PluginRegistry.findForName(internalName) : null;
		this.hasClassInfo = classInfo != null;

		if (classLoaderGroup != null) {
			classLoaderGroup.getModuleByName(className);
		}
	}

	/**
	 * Returns the original array for excluded classes and null when the prepared bytes cannot be
	 * parsed. Otherwise it returns the first non-null result of the aggressive cache, the system
	 * cache and a rewrite.
	 */
	public byte[] transform() {
		if (isExcluded()) {
			ClassDumper.getInstance().dumpClass(className, originalBytes, ClassStage.ORIGINAL, loader);
			return originalBytes;
		}

		// Before boot completes, loading this one loader class is logged with a stack trace so its
		// origin can be traced.
		if (!BootState.booted) {
			if (internalName.equals("weblogic/utils/classloaders/GenericClassLoader")) {
				LOG.error("Weblogic GenericClassLoader loaded from", new Exception());
			}
		}

		// Must run before checkUpdateable and the cache lookups, because it sets reloadable and
		// resourceLoader, which they read.
		lookupResource();

		byte[] bytes = prepareBytes();

		try {
			// This is needed to parse the bytes to test reloadability
			checkUpdateable(bytes);
		}
		catch (IllegalStateException e) {
			LOG.debug("trying to parse truncated class bytes, probably from HotSwap.redefineClass call, so returning null");
			return null;
		}

		// Each source falls through on null. The system cache is consulted only for non-reloadable
		// classes, and the rewrite runs last.
		byte[] result = transformWithAgent(bytes);
		if (result == null) {
			result = transformSystem(bytes);
			if (result == null) {
				result = transformWithRetry(bytes);
				// Only rewritten results are offered to the cache. They are skipped when the
				// transformer disabled updating, or when loader instrumentation coincides with
				// aggressive forwarding.
				if (shouldUpdate && (!instrumentedByLoader || !FeatureSettings.isAggressiveForwarding())) {
					reportTransform(result);
				}

			}
		}
		recordStats(result);
		return result;
	}

	/**
	 * Reloadable classes are stored only while beforeReload() is true and the cache directory is
	 * unset. Classes with plugin info are never stored. The key uses the original bytes plus the
	 * suffix chosen from reloadable and proxyDetected.
	 */
	private void reportTransform(byte[] result) {
		if (ClassCache2.isEnabled()) {
			if (reloadable && (!ReloadState.beforeReload() || !ClassCache2.isCacheDirUnset())) {
				// only populating cache at boot time
				return;
			}
			else if (hasClassInfo) {
				return;
			}

			ClassCache2.getInstance().store(internalName, originalBytes, result, ModuleSuffix.select(reloadable, proxyDetected));
		}
	}

	/**
	 * Counts and dumps the original first, then applies the main-method transform followed by the
	 * boot-class transform. Cache lookups and the rewrite see this result, while originalBytes
	 * remains the key for storage and statistics.
	 */
	private byte[] prepareBytes() {
		MemoryPerfLogger.originalClassCount++;
		MemoryPerfLogger.originalClassMemory += originalBytes.length;
		// dump the raw incoming bytecode if dumps are enabled
		ClassDumper.getInstance().dumpClass(className, originalBytes, ClassStage.ORIGINAL, loader);

		byte[] bytes = MainMethodTransformer.transform(originalBytes);

		return BootClassTransformer.transform(loader, internalName, bytes);
	}

	/**
	 * A class counts as updateable when the loader transformer ran, or when a reloadable class
	 * came from the cache; all others count as system classes. For example, a 1000-byte original
	 * rewritten to 1400 bytes by UpdateableTransformer adds 1000 and 1400 to the updateable
	 * totals.
	 */
	private void recordStats(byte[] result) {
		MemoryPerfLogger.transformedClassMemory += result.length;
		if (instrumentedByLoader || (reloadable && transformedByAgent)) {
			MemoryPerfLogger.updateableClassCount++;
			MemoryPerfLogger.updateableClassOriginalMemory += originalBytes.length;
			MemoryPerfLogger.updateableClassProcessedMemory += result.length;
		}
		else {
			MemoryPerfLogger.systemClassCount++;
			MemoryPerfLogger.systemClassOriginalMemory += originalBytes.length;
			MemoryPerfLogger.systemClassProcessedMemory += result.length;
		}

		// dump bytecode if dumps are enabled (after transformation)
		ClassDumper.getInstance().dumpClass(className, result, ClassStage.INSTRUMENTED, loader);

		// dump instrumented code to log if class file logging is enabled
		LOG.dump(className, result);

		// A cached reloadable class never reached transformWithFootprint, which otherwise sends
		// the loader-change notification, so the notification and the class info are produced
		// here.
		if (transformedByAgent && reloadable) {
			ReloadRegistry.notifyLoaderChange(loader, className);

			PerfTimer perfTimer = PerfTimer.createStopWatch("transform#buildInfo");
			try {
				ClassInfoVisitor.generateClassInfo(className, originalBytes, loader);
			}
			finally {
				if (perfTimer != null) {
					perfTimer.stop();
				}
			}
		}
	}

	private boolean isExcluded() {
		// Passes through unnamed classes, names ending in $$C$, and classes SystemClasses marks as
		// untransformable.
		return StringUtils.isEmpty(internalName) || internalName.endsWith("$$C$") || !SystemClasses.isTransformable(loader, internalName);
	}

	/**
	 * Skipped when the loader has no runtime, reloading is disabled for it, or NestingGuard is
	 * active. Any lookup failure, including a Throwable, leaves the class non-reloadable.
	 */
	private void lookupResource() {
		resourceLoader = ClassLoaderRuntimeRegistry.getRuntime(loader);
		if (resourceLoader != null
		    && !SDKIntegrationImpl.isReloadingDisabled(loader)
		    && !NestingGuard.isActive()) {
			Resource resource = null;
			try {
				// The runtime expects dotted names, so com/a/B becomes com.a.B.
				resource = resourceLoader.getResourceByName(internalName.replace('/', '.'));
			}
			catch (ClassLoadingException ce) {
				// could not find the resource, continue without reloading
			}
			catch (Throwable t) {
				// better step aside in case of error here
			}

			reloadable = resource != null;
			if (reloadable) {
				ClassChangeDetector.register(loader, internalName, resource);
			}

			// did we just detect a re-loadable class?
			if (resource != null && LOG.isInfoEnabled()) {
				LOG.info(MiscUtil.identityToString(loader) + " instrumented class '" + className + "' from '" + resource + "'.");
			}
		}
	}

	/**
	 * Acts only in aggressive cache mode. A reloadable class is looked up only when the cache
	 * directory is unset and beforeReload() is true, which is the same condition under which
	 * reportTransform stores it.
	 */
	private byte[] transformWithAgent(byte[] bytes) {
		if (ClassCache2.isEnabled() && ClassCache2.isAggressive()) {
			if (reloadable && (!ClassCache2.isCacheDirUnset() || !ReloadState.beforeReload())) {
				return null;
			}
			else if (hasClassInfo) {
				return null;
			}

			ResourceData resourceData = ClassCache2.getInstance().lookup(className, bytes, ModuleSuffix.select(reloadable, proxyDetected));
			if (resourceData != null) {
				transformedByAgent = true;
				return resourceData.getBytes();
			}
		}
		return null;
	}

	/**
	 * Applies only when the cache is not aggressive, the class has no plugin info and it is not
	 * reloadable; the lookup uses the SYSTEM suffix.
	 */
	private byte[] transformSystem(byte[] bytes) {
		boolean inCacheNotAlreadyLoaded = !ClassCache2.isAggressive() && !hasClassInfo;
		if (inCacheNotAlreadyLoaded && !reloadable) {
			ResourceData resourceData = ClassCache2.getInstance().lookup(className, bytes, ModuleSuffix.SYSTEM);
			if (resourceData != null) {
				transformedByAgent = true;
				return resourceData.getBytes();
			}
		}
		return null;
	}

	/**
	 * Any parse failure becomes an IllegalStateException, which transform turns into a null
	 * result.
	 */
	private void checkUpdateable(byte[] bytes) {
		ClassReader cr;
		try {
			cr = new ClassReader(bytes);
		}
		catch (Throwable e) {
			// the byte-code passed does not represent a valid complete class
			throw new IllegalStateException();
		}

		// A class that the resource lookup missed can still become reloadable when its loader has
		// a group and a supertype is reloadable. Its prepared bytes are then cached in the loader
		// runtime if one exists, and in ClassBytesCache otherwise.
		if (!reloadable && !SystemClasses.isJavaClass(className) && classLoaderGroup != null && !NestingGuard.isActive()) {
			// we might have a new reloadable module
			reloadable = hasReloadableSupertype(cr, classLoaderGroup);

			if (reloadable) {
				if (LOG.isInfoEnabled()) {
					LOG.info(MiscUtil.identityToString(loader) + " made updateable '" + internalName + "'.");
				}

				if (resourceLoader != null) {
					resourceLoader.cacheResource(internalName.replace('/', '.'), bytes);
				}
				else {
					ClassBytesCache.put(loader, internalName, bytes);
				}
			}
		}

		// For reloadable classes, the superclass is loaded without initialization to decide
		// proxyDetected.
		if (reloadable) {
			String superName = cr.getSuperName();
			proxyDetected = isMetaBaseSubclass(superName.replace('/', '.'));
		}
	}

	/**
	 * Retries once with a smaller footprint when the writer reports an oversized method or class.
	 * Any other runtime exception, or a failure during the retry, propagates.
	 */
	private byte[] transformWithRetry(byte[] bytes) {
		try {
			return transformWithFootprint(bytes, false);
		}
		catch (RuntimeException e) {
			// De-optimize code if we see the following error message
			if (e.getMessage() != null &&
			    (e.getMessage().startsWith("Method code too large") || e.getMessage().startsWith("Class file too large"))) {
				LOG.warn("Code too large while transforming " + internalName + ", retrying with smaller footprint");
				return transformWithFootprint(bytes, true);
			}
			// rethrow the original exception
			throw e;
		}
	}

	/**
	 * Builds the chain outermost first: SerialVersionAdder, the optional frame wrapper, the
	 * transformer, the optional CheckClassAdapter, and the writer. Because the reader feeds the
	 * outermost visitor, the serial version is computed from the class as read, before
	 * transformation.
	 */
	private byte[] transformWithFootprint(byte[] bytes, boolean smallFootprint) {
		if (reloadable) {
			ReloadRegistry.notifyLoaderChange(loader, className);
		}

		// create appropriate class-tranformer
		AbstractTransformer transformer = createTransformer(bytes, smallFootprint);

		// construct a class reader, contains information on class types
		VersionedClassReader cr = new VersionedClassReader(bytes, internalName.contains("$$_javassist_"), computeMaxs);

		// construct a class writer for the reader
		ClassWriter cw = SuperClassResolvingWriter.create(loader, cr);

		ClassVisitor visitor = cw;
		if (FeatureSettings.isCheckBytecode()) {
			visitor = new CheckClassAdapter(visitor, false);
		}

		// add transformer to the chain
		ClassVisitor transformingVisitor = transformer.wrap(visitor);

		// add serial version generator on top of the frame handling wrapper
		ClassVisitor outerVisitor = wrapWithDelegate(wrapForDebugging(transformingVisitor, cr));

		// fire away
		String transformTaskName = transformingVisitor instanceof TaggedVisitor ? ((TaggedVisitor) transformingVisitor).tag : "other";
		PerfTimer perfTimer = PerfTimer.createStopWatch("transform#" + transformTaskName);

		try {
			cr.accept(outerVisitor);

			// An enabled SystemVisitor means the input bytes are returned as they are; the written
			// bytes are discarded and shouldUpdate keeps its value.
			if (transformingVisitor instanceof SystemVisitor && ((SystemVisitor) transformingVisitor).isEnabled()) {
				return bytes;
			}

			byte[] result = cw.toByteArray();
			// set suggestion loading state from transformer to us
			shouldUpdate = transformer.isEnabled();
			return result;
		}
		catch (JavaRebelException e) {
			// A failure of this exception type returns the input bytes unchanged.
			return bytes;
		}
		catch (ClassReloadException e) {
			// The class is registered as pending under its dotted name, and replacement bytes
			// generated for that name go back through the retry path.
			ReloadRegistry.addPendingName(className.replace('/', '.'), loader, e.getClazz());
			return transformWithRetry(ReplacementClassDefiner.generateReplacementBytes(className.replace('/', '.')));
		}
		finally {
			if (perfTimer != null) {
				perfTimer.stop();
			}
		}
	}

	/**
	 * Plugin info combined with reloadable selects the proxy transformer, which ignores
	 * smallFootprint. A reloadable class with a loader group, or with a ReloadMarker loader, gets
	 * UpdateableTransformer. Everything else, including reloadable classes of other loaders, gets
	 * SystemTransformer.
	 */
	private AbstractTransformer createTransformer(byte[] bytes, boolean smallFootprint) {
		if (hasClassInfo && reloadable) {
			computeMaxs = false;
			return new DynamicProxyTransformer(className, internalName, loader, bytes, classInfo.isExcludedPackage(className));
		}
		else if (reloadable && (classLoaderGroup != null
		                        || (loader != null && ReloadMarker.class.isAssignableFrom(loader.getClass()))
		)) {
			// class is reloadable, class loader is known
			computeMaxs = false;
			instrumentedByLoader = true;
			return new UpdateableTransformer(className, internalName, loader, bytes, smallFootprint);
		}
		else {
			computeMaxs = false;
			return new SystemTransformer(className, internalName, loader, bytes, smallFootprint);
		}
	}

	/**
	 * Wraps the class visitor chain with module-based remapping for the loader's module group.
	 */
	public static ClassVisitor wrapForLoader(ClassVisitor visitor, String className, ClassLoader loader) {
		// The group is resolved from the loader on each call; when there is no group, the visitor
		// is returned unchanged.
		ReloadModuleGroup classLoaderGroup = ReloadRegistry.getLoaderModule(loader);

		if (classLoaderGroup != null) {
			return wrapWithModule(visitor, className, classLoaderGroup.getModuleByName(className));
		}
		else {
			return visitor;
		}
	}

	public static ClassVisitor wrapWithModule(ClassVisitor visitor, String internalName, Module module) {
		// Remapping is added only when a module was found and ReloadState.beforeReload() is false.
		if (module != null && !ReloadState.beforeReload()) {
			// add class remapping logic based on module
			VersionedRemapper remapper = new VersionedRemapper(internalName, module);
			return new ConflictAwareClassAdapter(visitor, remapper);
		}
		return visitor;
	}

	/**
	 * Wraps the methods of classes that have stack map frames.
	 *
	 * @param visitor incoming pipeline
	 * @param cr input class reader
	 */
	private static ClassVisitor wrapForDebugging(ClassVisitor visitor, VersionedClassReader cr) {
		// Only classes whose reader reports stack map frames get their methods wrapped.
		boolean fixFrames = cr.hasStackMapFrames();
		if (fixFrames) {
			visitor = new MethodInterceptingVisitor2(visitor);
		}
		return visitor;
	}

	/**
	 * A single provider instance, created once with the class and used by SerialVersionAdder for
	 * SHA-1.
	 */
	final static BouncyCastleProvider BOUNCY_CASTLE = new BouncyCastleProvider();

	private ClassVisitor wrapWithDelegate(ClassVisitor visitor) {
		return new SerialVersionAdder(this,
		                              visitor
		);
	}

	/**
	 * Loads the class without initializing it. A missing class counts as not a subclass, while a
	 * LinkageError from Class.forName propagates.
	 */
	private boolean isMetaBaseSubclass(String superName) {
		try {
			Class<?> supClz = Class.forName(superName, false, loader);
			return MetaBaseObject.class.isAssignableFrom(supClz);
		}
		catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Candidates are the superclass and interfaces that are not Java classes. For classes without
	 * plugin info, the name before the first $ is added too, so com/a/B$1 adds com/a/B. A
	 * candidate counts when its defining module's container holds it; failing that, dependency
	 * groups are checked by name. The first hit returns true.
	 */
	private boolean hasReloadableSupertype(ClassReader classReader, ReloadModuleGroup moduleGroup) {
		List supTypes = new ArrayCollection();
		addIfNotExcluded(supTypes, classReader.getSuperName());
		addAllIfNotExcluded(supTypes, java.util.Arrays.asList(classReader.getInterfaces()));

		if (!hasClassInfo && classReader.getClassName().contains("$")) {
			String shortName = StringUtils.substringBefore(classReader.getClassName(), "$");
			if (!shortName.isEmpty()) {
				supTypes.add(shortName);
			}
		}

		for (Iterator supIt = supTypes.iterator(); supIt.hasNext(); ) {
			String supName = (String) supIt.next();
			try {
				Class supCls = null;
				String superClsName = supName.replace('/', '.');
				if (hasClassInfo) {
					supCls = Class.forName(superClsName, false, moduleGroup.getClassLoader());
				}
				else {
					Module module;
					// An unmarked class name uses the group's first module; a marked name is
					// resolved to its own module.
					if (ReloadRegistry.stripMarker(className).equals(className)) {
						module = moduleGroup.getFirstModule();
					}
					else {
						module = ReloadRegistry.findModuleForName(className);
					}

					if (module != null) {
						supCls = module.loadFromLoader(superClsName);
					}
					else if (LOG.isDebugEnabled()) {
						LOG.trace("did not manage to find module from class name {} in group {}", className, moduleGroup);
					}
				}

				if (supCls == null) {
					if (LOG.isDebugEnabled()) {
						LOG.trace("did not manage to find class {} in group {}", superClsName, moduleGroup);
					}
				}
				else {
					if (LOG.isDebugEnabled()) {
						LOG.trace("managed to find class {} in group {}", superClsName, moduleGroup);
					}
					Module supModule = ReloadRegistry.getDefiningModule(supCls);
					if (supModule != null && supModule.getContainer().hasClassName(supCls)) {
						// supertype comes from an updateable module
						return true;
					}
				}
			}
			catch (ClassNotFoundException e) {
				if (LOG.isDebugEnabled()) {
					LOG.trace("super type {} not loaded for proxy class {}", supName, className);
				}
			}

			// Runs for each candidate the direct check did not accept, including candidates that
			// could not be loaded.
			if (hasFallbackSupertype(moduleGroup, supName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches the internal name against each dependency group. With debug logging on, names
	 * unknown to a group's loader are logged, and an empty dependency list yields false.
	 */
	private boolean hasFallbackSupertype(ReloadModuleGroup moduleGroup, String supName) {
		for (ReloadModuleGroup classLoaderGroup : moduleGroup.getDependencies()) {
			String clsName = supName.replace('/', '.');
			if (classLoaderGroup.hasName(supName)) {
				LOG.debug("found reloadable syper type {} for {} via fallback", supName, className);
				return true;
			}
			else if (LOG.isDebugEnabled()) {
				Class c = ClassLoaderReflection.findLoadedClass(classLoaderGroup.getClassLoader(), clsName);
				if (c == null) {
					LOG.debug("Unknown class '" + clsName + "' for '" + MiscUtil.identityToString(classLoaderGroup.getClassLoader())
					          + "(" + moduleGroup.getGroupName() + ") "
					          + "' referenced from '" + className.replace('/', '.') + "'.");
				}
			}
		}
		return false;
	}

	/**
	 * Names that SystemClasses reports as Java classes are never added as candidates.
	 */
	private static void addIfNotExcluded(List<String> supTypes, String intfName) {
		if (!SystemClasses.isJavaClass(intfName)) {
			supTypes.add(intfName);
		}
	}

	private static void addAllIfNotExcluded(List<String> supTypes, List<String> intfNames) {
		for (String intfName : intfNames) {
			addIfNotExcluded(supTypes, intfName);
		}
	}
}
