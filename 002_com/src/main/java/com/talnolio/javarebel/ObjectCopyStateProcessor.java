/*
 * Patches doCopy so that on entry its second argument is replaced with
 * FieldStateAccess.forceStateMigrate(argument, true) before the original body reads it.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.FieldStateAccess;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ObjectCopyStateProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader cl, CtClass c) throws Exception {
		CtMethod m = c.getDeclaredMethod("doCopy");
		// $2 is the second declared parameter; $1 and the target object stay untouched.
		m.insertBefore("$2 = " + FieldStateAccess.class.getName() + ".forceStateMigrate($2, true);");
	}

}
