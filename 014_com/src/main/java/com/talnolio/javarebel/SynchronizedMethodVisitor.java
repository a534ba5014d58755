/*
 * Decorates a method visitor so that synchronized methods get explicit lock handling through
 * SynchronizedLockAdapter.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class SynchronizedMethodVisitor extends DelegatingMethodVisitor {
	
	private static MethodVisitor wrap(MethodVisitor methodVisitor, String ownerClass, int access, String methodName, String desc) {
		// Native and abstract methods have no body, so even synchronized ones pass through
		// unchanged, as do all unsynchronized methods.
		boolean isNativeOrAbstract = (Modifier.isNative(access) || Modifier.isAbstract(access));
		boolean isSynchronized = Modifier.isSynchronized(access) && !isNativeOrAbstract;

		if (!isSynchronized)
			return methodVisitor;

		LocalVariablesEmitter sorting = new LocalVariablesEmitter(Opcodes.ASM5, access, desc, methodVisitor);
		return new SynchronizedLockAdapter(sorting, methodVisitor, ownerClass, access, desc);
	}
	
	public SynchronizedMethodVisitor(MethodVisitor methodVisitor, String ownerClass, int access, String methodName, String desc) {
		super(wrap(methodVisitor, ownerClass, access, methodName, desc));
	}
}
