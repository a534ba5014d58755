/*
 * Patches a class's premain method by running AddTransformerCallEditor over it, so its
 * addTransformer calls become integration-processor registrations.
 */
package com.talnolio.javarebel.java5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AddTransformerCallPatcher extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader appLoader, CtClass ctClass) throws Exception {
		// Has to precede instrument, because the replacement code names IntegrationFactory without
		// its package.
		cp.importPackage("org.zeroturnaround.javarebel");

		CtMethod method = ctClass.getDeclaredMethod("premain");
		method.instrument(new AddTransformerCallEditor(this));
	}

}
