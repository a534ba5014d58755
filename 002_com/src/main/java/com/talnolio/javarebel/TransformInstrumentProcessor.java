/*
 * Looks up the patched class's transform overload taking (ClassLoader, String, Class,
 * ProtectionDomain, byte[]) and runs an AcceptCallEditor, built with this processor, over the
 * expressions in its body.
 */
package com.talnolio.javarebel;

import java.security.ProtectionDomain;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TransformInstrumentProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws Exception {
		clazz.getDeclaredMethod("transform", pool.get(new String[] { ClassLoader.class.getName(), String.class.getName(), Class.class.getName(),
				ProtectionDomain.class.getName(), byte[].class.getName() })).instrument(new AcceptCallEditor(this));
	}

}
