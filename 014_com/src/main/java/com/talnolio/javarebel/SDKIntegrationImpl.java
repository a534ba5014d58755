/*
 * Connects the SDK's integration hooks to the per-loader ResourceRuntime found through
 * ClassLoaderRuntimeRegistry. The find, define and redefine calls look up the runtime for a loader
 * and delegate to it, returning null or false when the loader has none. Static helpers run
 * bytecode processors on class bytes and add the managed-class pass only on reloads. A weak map
 * records class names that conflict for a loader, and findReloadableClass checks it first, loading
 * those names through ReloadRegistry instead. redefineClasses caches the new class files in each
 * runtime, then asks ReloadRegistry to reload the affected classes in one batch.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassDefinition;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassResourceSource;

public class SDKIntegrationImpl extends AbstractIntegration {

	public static byte[] runBytecodeProcessors(ClassLoader loader, String name, byte[] classBytes, boolean isReload) {
		// A name marked in progress gets its input bytes back unchanged, skipping both processing
		// passes.
		if (InProgressRegistry.isInProgress(name)) return classBytes;
		// The suffix is stripped before processing, so the processors receive the plain class
		// name.
		name = MethodNameUtil.stripMagicSuffix(name);
		byte[] result = BytecodeProcessors.process(loader, name, classBytes);
		// A reload gets a second, managed pass over the already processed bytes. A first load
		// stops after the general pass.
		if (isReload) {
			result = processManagedClass(loader, name, result);
		}
		return result;
	}

	public static byte[] processManagedClass(ClassLoader loader, String className, byte[] classBytes) {
		className = MethodNameUtil.stripMagicSuffix(className);
		return BytecodeProcessors.processManaged(loader, className, classBytes);
	}

	private ResourceRuntime getLoaderState(ClassLoader loader) {
		return ClassLoaderRuntimeRegistry.getRuntime(loader);
	}
	
	@Override
	protected ClassLoaderRebelSource getClassLoaderContext(ClassLoader loader) {
		ResourceRuntime state = getLoaderState(loader);
		if (state != null) {
			return state.getResourceSource();
		}
		return null;
	}

	@Override
	public void registerClassLoader(ClassLoader loader, ClassResourceSource resourceSource) {
		ClassLoaderRuntimeRegistry.register2(loader, resourceSource);
	}

	@Override
	public void unregisterClassLoader(ClassLoader loader) {
		ResourceRuntime state = getLoaderState(loader);
		if (state != null) {
			// A loader without a runtime is ignored; otherwise its runtime is destroyed.
			state.destroy();
		}
	}

	@Override
	public Class<?> findReloadableClass(ClassLoader loader, String name) throws ClassNotFoundException {
		if (name == null) return null;
		// classes registered as conflicting for this loader are resolved through the reload registry
		synchronized (conflictingClassesByLoader) {
			Set<String> conflicting = conflictingClassesByLoader.get(loader);
			if (conflicting != null && conflicting.contains(name)) {
				return ReloadRegistry.loadClassFromModule(name);
			}
		}
		// Names not marked as conflicting fall through to the loader's runtime. The result is null
		// when the loader has no runtime.
		ResourceRuntime state = getLoaderState(loader);
		if (state == null) return null;
		return state.findReloadableClass(name);
	}

	@Override
	public Class<?> defineReloadableClass(ClassLoader loader, String name, byte[] byteCode, ProtectionDomain protectionDomain) {
		ResourceRuntime state = getLoaderState(loader);
		if (state == null) return null;
		return state.defineReloadableClass(name, byteCode, protectionDomain);
	}

	@Override
	public boolean redefineReloadableClass(Class clazz, byte[] byteCode) {
		ResourceRuntime state = getLoaderState(clazz.getClassLoader());
		if (state == null) return false;
		// Defines the bytes under the name ReloadRegistry reports as original for clazz, with a
		// null protection domain. The true result only means that a runtime existed.
		state.defineReloadableClass(ReloadRegistry.getOriginalName(clazz), byteCode, null);
		return true;
	}

	@Override
	public void disableReloading() {
	}

	@Override
	public void disableReloading(ClassLoader loader) {
	}

	@Override
	public void registerModularClassLoader(ClassLoader loader) {
	}

	@Override
	public void redefineClasses(ClassDefinition... classDefs) {
		// A set is used so that a class listed twice is reloaded once. Null definitions and
		// classes whose loader has no runtime are skipped.
		Set<Class<?>> toReload = new HashSetBase<Class<?>>();
		for (ClassDefinition def : classDefs) {
			if (def == null) continue;
			Class clazz = def.getDefinitionClass();
			ResourceRuntime state = getLoaderState(clazz.getClassLoader());
			if (state == null) continue;
			// Every new class file is cached before the single ReloadRegistry.reload call below.
			state.cacheResource(clazz.getName(), def.getDefinitionClassFile());
			toReload.add(clazz);
		}
		// An empty set means nothing was cached, so no reload is requested.
		if (!toReload.isEmpty()) {
			ReloadRegistry.reload(toReload);
		}
	}

	@Override
	public boolean isFilteringMissingMethods() {
		return false;
	}

	@Override
	public void makeTransparent(String className) {
	}

	/**
	 * Weakly keyed by loader, so an entry does not keep its loader reachable. Access is guarded by
	 * synchronizing on the map itself.
	 */
	private static final Map<ClassLoader, Set<String>> conflictingClassesByLoader = new WeakHashMap();

	public static void registerConflictingClass(ClassLoader loader, String name) {
		synchronized (conflictingClassesByLoader) {
			Set<String> clss = conflictingClassesByLoader.get(loader);
			// The first name registered for a loader creates its set, and repeated names collapse
			// into one entry.
			if (clss == null) {
				clss = new HashSetBase<String>();
				conflictingClassesByLoader.put(loader, clss);
			}
			clss.add(name);
		}
	}
}
