/*
 * Runs a new UnsafeAccessCallEditor over each method the class declares. The editor checks the two
 * name lists below to choose which Unsafe calls to rewrite.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Forces state migration of the target object of every
 * sun.misc.Unsafe `put...` and `get...` call.
 */
public class UnsafeAccessProcessor extends CacheAwareJavassistClassBytecodeProcessor {
	
	/**
	 * The lists are matched against the called method's name only, so each entry covers every
	 * overload with that name. Arrays.asList makes them fixed-size, so no entry can be added or
	 * removed.
	 */
	public static final List<String> putMethodNames = Arrays.asList("putBoolean","putChar","putByte","putShort","putInt","putLong","putFloat","putDouble","putObject");
	public static final List<String> getMethodNames = Arrays.asList("getBoolean","getChar","getByte","getShort","getInt","getLong","getFloat","getDouble","getObject");
	
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// getDeclaredMethods leaves out constructors and the static initializer, so Unsafe calls
		// there are not rewritten.
		CtMethod[] methods = ctClass.getDeclaredMethods();
		for(CtMethod method : methods){
			method.instrument(new UnsafeAccessCallEditor(this));
		}
	}
}
