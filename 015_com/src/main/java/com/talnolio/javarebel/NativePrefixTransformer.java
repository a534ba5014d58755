/*
 * Passes class bytes through unchanged unless agent initialisation is pending or a transformation
 * is in progress. In that case transformWithGuard holds a shared MonitorCounter while
 * transformBytes runs. transformUnguarded calls transformBytes directly and reports whether that
 * guard is held. transformBytes skips excluded names, excluded loaders, and internal or already
 * processed classes. It sends redefined boot classes to BootClassTransformer and all others to
 * ClassTransformer2.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

import com.talnolio.jrebelbase.RebelBootstrap;
import com.talnolio.jrebelbase.reorder.AgentBootstrap;
import com.talnolio.reload.ClassLoaderFilter2;

/**
 * Class file transformer that hands class bytes to {@link ClassTransformer2},
 * or to {@link BootClassTransformer} for boot classes.
 */
public class NativePrefixTransformer implements ClassFileTransformer {
	private static final MonitorCounter guard = new MonitorCounter();

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> clazz, ProtectionDomain protection, byte[] bytes) throws IllegalClassFormatException {
		if (AgentBootstrap.isInitPending() || AgentBootstrap.isTransforming()) {
			return transformWithGuard(loader, className, clazz, protection, bytes);
		}
		return bytes;
	}

	public byte[] transformWithGuard(ClassLoader loader, String className, Class<?> clazz, ProtectionDomain protection, byte[] bytes) throws IllegalClassFormatException {
		guard.enter();
		// A non-null class means a redefinition or retransformation, and only then can the
		// boot-class branch be taken.
		boolean hasClass = clazz != null;
		try {
			return transformBytes(loader, className, bytes, false, hasClass);
		} finally {
			guard.exit();
		}
	}

	public static byte[] transformUnguarded(ClassLoader classLoader, String javaName, byte[] originalBytes) {
		return transformBytes(classLoader, javaName, originalBytes, guard.isHeld(), false);
	}

	private static byte[] transformBytes(ClassLoader loader, String className, byte[] bytes, boolean internalException, boolean hasClass) {
		StopWatch watch = PerfTimer.start("transform");
		try {
			if (NameUtil.isExcludedName(className) || ClassLoaderFilter2.isExcluded(loader) || ClassFilter2.isInternalClass(className) || ProcessingGuard.isProcessed(className)) {
				return bytes;
			}
			if (loader == null && hasClass && RebelBootstrap.isBootClass(className)) {
				byte[] result = BootClassTransformer.transform(null, className, bytes);
				// Compares the array contents, so only an actual change is logged.
				if (!java.util.Arrays.equals(result, bytes)) {
					LoggerFactory.getInstance().info("Transformed boot class " + className);
				}
				return result;
			} else {
				ClassTransformer2 transformer = new ClassTransformer2(loader, className, bytes);
				return transformer.transform();
			}
		} catch (Throwable ex) {
			// When the guard was held on the unguarded path, the failure is only logged. Otherwise
			// it is echoed and the input bytes are dumped. In both cases a
			// ChainedClassDefinitionError is thrown rather than unchanged bytes being returned.
			if (internalException) {
				LoggerFactory.getInstance().error("Failed to transform class " + className, ex);
			} else {
				LoggerFactory.getInstance().errorEcho("Failed to transform class " + className, ex);
				Logger2.getLogger("Transform").dumpClassInternal(className, bytes);
			}
			throw new ChainedClassDefinitionError("Failed to transform class " + className, ex);
		} finally {
			watch.stop();
		}
	}

	public static boolean isGuardActive() {
		return guard.isHeld();
	}
}
