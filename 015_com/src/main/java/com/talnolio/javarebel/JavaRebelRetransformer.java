/*
 * Rewrites already loaded classes when the JVM retransforms them. retransformClasses filters the
 * given classes and retransforms each one while a thread-local flag is set. The JVM then calls
 * transform, which runs the class's initially defined bytes through a visitor chain chosen by the
 * class: a facade visitor, or reload visitors that depend on the loader's module group and the
 * class's module. A successful transform adds the class to excludedClasses while the flag is set,
 * so later calls skip it until resetFacades removes the facade classes again.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Collections;
import java.util.WeakHashMap;
import java.util.Arrays;

import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModuleGroup;

public class JavaRebelRetransformer implements ClassFileTransformer {
	private static final Logger2 log = Logger2.getLogger("ReTransform");
	/**
	 * Backed by weak keys, so a class listed here is not kept reachable by this set.
	 */
	private static final Set<Class<?>> excludedClasses = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>()));
	/**
	 * Set only during retransformClasses on the calling thread. markRetransformed uses it to tell
	 * these retransformations apart from ones started elsewhere.
	 */
	private static ThreadLocal<Boolean> retransforming = new ThreadLocal<Boolean>();

	private static final List<Class<?>> facadeClasses;
	static {
		excludedClasses.add(com.talnolio.jrebelbase.ReloadableObject.class);
		excludedClasses.add(com.talnolio.reload.Marker.class);
		facadeClasses = Arrays.asList(com.talnolio.jrebelbase.facade.ReloadState.class,
				com.talnolio.jrebelbase.facade.MonitorFacade.class, com.talnolio.jrebelbase.facade.ArrayFacade.class,
				com.talnolio.jrebelbase.VersionedObject.class, com.talnolio.jrebelbase.facade.CastConverter.class,
				com.talnolio.jrebelbase.facade.IdentityComparator.class, com.talnolio.jrebelbase.facade.ReloadVersions.class);
	}

	private static boolean isExcluded(Class<?> cl) {
		return excludedClasses.contains(cl);
	}

	private static void markRetransformed(Class<?> cl) {
		if (cl != null && Boolean.TRUE.equals(retransforming.get())) {
			excludedClasses.add(cl);
		}
	}

	static void retransformClasses(Instrumentation instrumentation, Collection<? extends Class<?>> classes) {
		if (!RebelFlags.isRedefineClass()) {
			return;
		}
		List<Class<?>> cls = new CopiedList<Class<?>>();
		for (Class<?> cl : classes) {
			// Skips nulls, classes already excluded and lambda proxy classes. When the loader
			// check is required, it also skips classes that have a reload module.
			if (cl != null && !isExcluded(cl) && !cl.getName().contains("$$Lambda$") && (!ReloadSettings.requiresLoaderCheck() || !hasReloadSupport(cl))) {
				cls.add(cl);
			}
		}
		if (cls.isEmpty()) {
			return;
		}
		try {
			retransforming.set(Boolean.TRUE);
			// Each class is retransformed on its own, so a failure is logged and the loop goes on
			// with the rest.
			for (Class<?> cl : cls) {
				try {
					instrumentation.retransformClasses(cl);
					notifyRetransformed(cl);
				} catch (UnsupportedOperationException ex) {
					RebelLogger.getInstance("ReTransform").errorEcho(cl.getName(), ex);
				} catch (UnmodifiableClassException ex1) {
					RebelLogger.getInstance("ReTransform").errorEcho(cl.getName(), ex1);
				} catch (Throwable e) {
					RebelLogger.getInstance("ReTransform").errorEcho(cl.getName(), e);
				}
			}
		} finally {
			// Removing the flag in finally keeps a failure from leaving this thread marked, which
			// would exclude classes retransformed later by other paths.
			retransforming.remove();
		}
	}

	private static void notifyRetransformed(Class<?> cl) {
		// Only classes outside the agent's own packages are tracked.
		if (!cl.getName().startsWith("com.talnolio.javarebel.") && !cl.getName().startsWith("com.talnolio.reload.")
				&& !cl.getName().startsWith("com.talnolio.jrebelbase.")) {
			ReloadTracker.track(cl.getName());
		}
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws IllegalClassFormatException {
		// A null classBeingRedefined means a first definition, which this transformer leaves
		// alone.
		if (classBeingRedefined == null || MethodNames.hasMethodSuffix(className) || isExcluded(classBeingRedefined)) {
			return classfileBuffer;
		}
		if (classBeingRedefined == Object.class) {
			return classfileBuffer;
		}
		// Starts from the cached initially defined bytes when present, so the rewrite applies to
		// the bytes as first defined rather than on top of earlier instrumentation.
		byte[] oldClassfileBuffer = findInitialBytes(classBeingRedefined, classfileBuffer);
		String javaName = classBeingRedefined.getName();
		log.info("Initializing retransformation of '{}'", javaName);
		// Cleared only when a class with a reload module is rewritten. It selects which
		// MemoryStats counters the result is added to.
		boolean system = true;
		ClassFileReader2 in = new ClassFileReader2(oldClassfileBuffer);
		ClassWriter out = CommonSuperWriter.create(loader, in);
		// Each adapter wraps the previous one, so the last one assigned receives the class events
		// first and the writer receives them last.
		ClassVisitor visitor = out;
		if (ReloadSettings.useLegacyFlags()) {
			visitor = new LegacyCompatAdapter(visitor, false);
		}
		if (com.talnolio.jrebelbase.facade.MonitorFacade.class == classBeingRedefined) {
			visitor = new MonitorAccessVisitor(visitor);
		} else if (com.talnolio.jrebelbase.facade.ArrayFacade.class == classBeingRedefined) {
			visitor = new ArrayAccessVisitor(visitor);
		} else if (com.talnolio.jrebelbase.facade.ReloadState.class == classBeingRedefined) {
			visitor = new BeforeReloadVisitor(visitor);
		} else if (com.talnolio.jrebelbase.VersionedObject.class == classBeingRedefined) {
			visitor = new ObjectMethodsVisitor(visitor);
		} else if (com.talnolio.jrebelbase.facade.CastConverter.class == classBeingRedefined) {
			visitor = new CastConversionVisitor(visitor);
		} else if (com.talnolio.jrebelbase.facade.IdentityComparator.class == classBeingRedefined) {
			visitor = new IfAcmpAdapter(visitor);
		} else if (com.talnolio.jrebelbase.facade.ReloadVersions.class == classBeingRedefined) {
			// noop
		} else {
			visitor = new ClassBuilderAdapter(visitor);
			ReloadModuleGroup group = ModuleRegistry.getModuleGroup(loader);
			if (group != null) {
				if (ModuleRegistry.getModuleForClass(classBeingRedefined) == null) {
					visitor = new ReloadClassVisitor(visitor, className);
				} else {
					system = false;
					ClassDescriptor data = group.getDefinition(className);
					// The last argument is true when the superclass has no reload module.
					visitor = new ClassRewriteVisitor(visitor, className, data, ModuleRegistry.getModuleForClass(classBeingRedefined.getSuperclass()) == null);
				}
			} else {
				visitor = new ReloadClassVisitor(visitor, className);
			}
		}

		try {
			in.accept(visitor);
			byte[] newC = out.toByteArray();
			if (system) {
				++MemoryStats.retransformedSystemClasses;
				// The increase is the new length minus the old one and can be negative.
				MemoryStats.retransformedSystemSizeIncrease += newC.length - oldClassfileBuffer.length;
			} else {
				++MemoryStats.retransformedReloadableClasses;
				MemoryStats.retransformedReloadableSizeIncrease += newC.length - oldClassfileBuffer.length;
			}
			ClassDumper.getInstance().dumpClass(className, newC, DumpStage.HOTSWAPPED, loader);
			// Skipped on failure, so a class that failed stays eligible for another
			// retransformation.
			markRetransformed(classBeingRedefined);
			log.info("Completed retransformation of '{}'", javaName);
			return newC;
		} catch (Throwable e) {
			log.errorToConsole("Failed retransformation of '{}'", javaName);
			log.error(e); // return old classfileBuffer
			log.dumpClassInternal(javaName, oldClassfileBuffer);
			// Returns the bytes the rewrite started from, which are the cached initial bytes when
			// they were found.
			return oldClassfileBuffer;
		}
	}

	private byte[] findInitialBytes(Class<?> c, byte[] fallback) {
		byte[] oldClassfileBuffer = ClassTransformer2.getCachedBytes(c);
		if (oldClassfileBuffer != null) {
			log.info("Found initially defined bytes for '{}'", c.getName());
		} else {
			oldClassfileBuffer = fallback;
		}
		return oldClassfileBuffer;
	}

	public static void resetFacades() {
		JRebelAgent.retransformClasses(facadeClasses);
		// Only when settings do not keep facades and no reload has happened yet, the facade
		// classes are removed from the exclusions, so a later retransformation rewrites them
		// again.
		if (!ReloadSettings.keepsFacades() && ModuleRegistry.getReloadCount() == 0) {
			for (Class<?> klass : facadeClasses) {
				excludedClasses.remove(klass);
			}
		}
	}

	public static void initFacades() {
		// ArrayFacade is initialised before its class is retransformed.
		com.talnolio.jrebelbase.facade.ArrayFacade.init();
		JRebelAgent.retransformClasses(facadeClasses);
	}

	private static boolean hasReloadSupport(Class<?> c) {
		return (ModuleRegistry.getModuleForClass(c) != null);
	}
}
