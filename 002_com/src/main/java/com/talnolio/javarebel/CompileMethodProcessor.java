/*
 * Patches the processed class so its compileMethod first calls
 * SystemClassLoaderInitializer.waitForSystemClassLoaderInitialization() before the original body
 * runs.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CompileMethodProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
		// getDeclaredMethod throws NotFoundException when no compileMethod is declared, and that
		// exception propagates out of process.
		CtMethod method = ctClass.getDeclaredMethod("compileMethod");
		method.insertBefore("" +
				"" + SystemClassLoaderInitializer.class.getName() + ".waitForSystemClassLoaderInitialization();" +
				"");
	}
}
