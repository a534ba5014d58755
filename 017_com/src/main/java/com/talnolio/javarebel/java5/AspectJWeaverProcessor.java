/*
 * Runs AspectJ's load-time weaving adapter as a class bytecode processor, creating the adapter on
 * first use and skipping boot-loader and AspectJ classes.
 */
package com.talnolio.javarebel.java5;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class AspectJWeaverProcessor implements ClassBytecodeProcessor {
	
	private ClassFileTransformer aspectjTransformer;
	
	/**
	 * Synchronized together with the null check so concurrent first calls create only one adapter;
	 * any load or instantiation failure surfaces as a RuntimeException.
	 */
	private synchronized void ensureAdapterLoaded() {
		if (aspectjTransformer != null) {
			return;
		}
		try {
			// loaded through the system (application) classloader
			Class clazz = Class.forName("org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter", false, ClassLoader.getSystemClassLoader());
			aspectjTransformer = (ClassFileTransformer) clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public byte[] process(ClassLoader appLoader, String className, byte[] bytes) {
		try {
			// Both separator forms are checked, so "org/aspectj/weaver/World" and
			// "org.aspectj.weaver.World" both come back unchanged.
			if (appLoader == null
					|| className.startsWith("org.aspectj")
					|| className.startsWith("org/aspectj")) {
				return bytes;
			}
			ensureAdapterLoaded();
			byte[] transformed = aspectjTransformer.transform(appLoader, className, null, null, bytes);
			// A null result means the adapter left the class alone, so the input bytes are
			// returned.
			if (transformed != null) {
				bytes = transformed;
			}
		} catch (IllegalClassFormatException e) {
			throw new RuntimeException(e);
		}
		return bytes;
	}
	
}
