/*
 * Rewrites the start of setDefaultUseCaches so a request to switch the default from true to false
 * goes through shouldSkipChange, which inspects a stack trace captured inside the patched method.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Instruments URLConnection.setDefaultUseCaches() so that turning the default caching off is skipped unless the
 * call comes from one of the known callers. Each calling class is logged once.
 */
public class DefaultUseCachesProcessor extends JavassistClassBytecodeProcessor {
	private static Set<String> loggedClassNames = new HashSet<String>();

	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass)
		throws Exception
	{
		classPool.importPackage("org.zeroturnaround.javarebel");
		CtMethod method = ctClass.getDeclaredMethod("setDefaultUseCaches");
		// In Javassist source # calls a static method and $1 is the requested value; the guard
		// fires only while defaultUseCaches is currently true.
		method.insertBefore(
			"if (defaultUseCaches && " + DefaultUseCachesProcessor.class.getName()
				+ "#shouldSkipChange(new Exception(), $1)) {" +
				"  return;" +
				"}");
	}

	public static boolean shouldSkipChange(final Exception caller, final boolean newValue)
	{
		// Only a false request whose trace has at least five frames is examined, and frame 2 names
		// the class that is matched; a true request always returns false.
		if (!newValue && caller.getStackTrace() != null && caller.getStackTrace().length >= 5 && caller.getStackTrace()[2].getClassName() != null) {
			// add returns true only the first time a class name is seen, so each calling class is
			// warned about once.
			boolean newStackTrace = loggedClassNames.add(caller.getStackTrace()[2].getClassName());
			if (caller.getStackTrace()[2].getClassName().indexOf("JreMemoryLeakPreventionListener") != -1
				|| caller.getStackTrace()[2].getClassName().indexOf("ExtendedBundleFileWrapperFactoryHook") != -1) {
				if (newStackTrace) {
					LoggerFactory.getLogger("Core").warn("URLConnection.setDefaultUseCaches setting to " + newValue, caller);
				}
				return false;
			}
			if (newStackTrace) {
				LoggerFactory.getLogger("Core").warn("URLConnection.setDefaultUseCaches setting to " + newValue + " skipped", caller);
			}
			return true;
		}
		return false;
	}
}
