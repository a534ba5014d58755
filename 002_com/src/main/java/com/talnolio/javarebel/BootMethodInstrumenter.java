/*
 * Rewrites the declared boot method of each processed class so that every call named
 * resolveAndBind inside it first adds "java.instrument" to its second argument, through
 * ResolveAndBindEditor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BootMethodInstrumenter extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
		CtMethod bootMethod = ctClass.getDeclaredMethod("boot");
		bootMethod.instrument(new ResolveAndBindEditor(this));
	}
}
