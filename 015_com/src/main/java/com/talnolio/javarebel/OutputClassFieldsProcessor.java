package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.StateMigrator;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Ensure, that `outputClassFields` will be called only after 
 * actual migration of class and fields are been ensured.
 */
public class OutputClassFieldsProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		CtMethod m = ctClass.getDeclaredMethod("outputClassFields");
		// Replaces the first argument before any of the body runs, so the fields are written from
		// the migrated object.
		m.insertBefore("$1 = " + StateMigrator.class.getName() + ".forceStateMigrate($1, true);");
	}
}
