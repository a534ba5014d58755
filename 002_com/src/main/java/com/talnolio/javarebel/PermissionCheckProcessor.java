package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This processor makes every {@code checkPermission} method return early after startup while the guard
 * is active or the permission is one of the agent's own.
 */
public class PermissionCheckProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
		// A Java expression spliced into each guard. The early return can happen only once it is
		// true.
		String startupEpilogue = InternalFactory.getInstance().getPluginIntegration().startupDoneCheck();
		// Every overload named checkPermission gets the guard, and `$1` is its first parameter.
		for (CtMethod method : ctClass.getDeclaredMethods()) {
			if ("checkPermission".equals(method.getName())) {
				method.insertBefore(
					"try {" +
					"  if (" + startupEpilogue + ") {" +
					"    if (" + ThreadActivityGuard.class.getName() + "#isActive() || "
							+ RebelSourcePermissions.class.getName() + "#isRebelPermission($1)) {" +
					"      return;" +
					"    }" +
					"  }" +
					"} catch (IllegalAccessError e) {" +
					"}");
			}
		}
	}
}
