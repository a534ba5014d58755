/*
 * Wraps a method visitor in SynchronizedMethodAdapter only when the method is synchronized and has
 * a body. Native and abstract methods, and unsynchronized ones, get the visitor back unchanged.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class SynchronizedMethodWrapper extends MethodAdapter {

	private static MethodVisitor wrapSynchronized(MethodVisitor mv, String classDesc, int access, String name, String desc) {
		boolean outer = (Modifier.isNative(access) || Modifier.isAbstract(access));
		boolean sync = (Modifier.isSynchronized(access) && !outer);
		if (!sync) return mv;

		LocalVariableVisitor adapter = new LocalVariableVisitor(mv, access, name, desc);
		// The adapter receives both the renumbering visitor and the raw one.
		return new SynchronizedMethodAdapter(adapter, mv, classDesc, access);
	}

	public SynchronizedMethodWrapper(MethodVisitor mv, String classDesc, int access, String name, String desc) {
		super(wrapSynchronized(mv, classDesc, access, name, desc));
	}
}
