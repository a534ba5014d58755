/*
 * Makes getSecurityManager report null once startup is done while ThreadActivityGuard is active,
 * and leaves its result unchanged otherwise.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SecurityManagerProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
		CtMethod ctMethod = ctClass.getDeclaredMethod("getSecurityManager");
		// startupDoneCheck supplies a Java expression spliced into the source; $_ is the returned
		// value, so a null result is never replaced.
		ctMethod.insertAfter("if ($_ != null && " + InternalFactory.getInstance().getPluginIntegration().startupDoneCheck() + " && "
			+ ThreadActivityGuard.class.getName() + "#isActive()) {" +
			"  $_ = null;" +
			"}");
	}
}
