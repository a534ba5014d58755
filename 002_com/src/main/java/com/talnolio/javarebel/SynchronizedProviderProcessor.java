/*
 * Patching depends on needsPatch: when it holds, each of two provider factory methods is copied
 * under a new name, and its original name becomes a wrapper that calls the copy while holding a
 * lock.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Wraps Harmony's provider instance creation in a class-wide lock when the Services class has no loading lock of its own.
 */
public class SynchronizedProviderProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass)
			throws Exception {
		if (!needsPatch(classPool)) {
			return;
		}

		wrapWithSynchronized(ctClass, "createDefaultProviderInstance");
		wrapWithSynchronized(ctClass, "createExtProviderInstance");
	}

	private boolean needsPatch(ClassPool classPool) {
		final CtClass ctClass = classPool.getOrNull("org.apache.harmony.security.fortress.Services");
		// True only when the pool can supply the Services class and that class lacks a
		// loadingAndRefreshLock field; a missing class means no patch.
		return ctClass != null && !JavassistUtil.hasDeclaredField(ctClass, "loadingAndRefreshLock");
	}

	private void wrapWithSynchronized(CtClass services, String methodName) throws CannotCompileException {
		CtMethod method;
		try {
			method = services.getDeclaredMethod(methodName);
		} catch (NotFoundException e) {
			// A method the class does not declare is skipped silently.
			return;
		}
		// The copy keeps the original body under the "__" prefix, for example
		// __createExtProviderInstance, before the original body is replaced.
		services.addMethod(CtNewMethod.copy(method, "__" + methodName, services, null));
		// Every call locks on this processor's Class object, and forwarding only $1 requires the
		// method to take exactly one parameter.
		method.setBody(
				"{" +
				"  synchronized (" + SynchronizedProviderProcessor.class.getName() + ".class) {" +
				"    return __" + methodName + "($1);" +
				"  }" +
				"}");
	}

	@Override
	protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader loader) {
		// Keyed on the same test, so patched and unpatched results are cached apart.
		return CachingPolicy.keyOnFlags(needsPatch(classPool));
	}

}
