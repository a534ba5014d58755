/*
 * Patches outputClassFields so that on entry its first argument is replaced with
 * FieldStateAccess.forceStateMigrate(argument, true), and the original body works on that result.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.FieldStateAccess;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassFieldsStateProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws Exception {
		// Javassist throws if the class declares no method of this name.
		CtMethod m = clazz.getDeclaredMethod("outputClassFields");
		m.insertBefore("$1 = " + FieldStateAccess.class.getName() + ".forceStateMigrate($1, true);");
	}

}
