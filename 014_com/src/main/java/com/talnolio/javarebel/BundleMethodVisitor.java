package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps each PropertyResourceBundle(InputStream) constructor call with
 * BundleContext.setContext/clearContext. The context is cleared on both normal and exceptional
 * exit.
 */
class BundleMethodVisitor extends DelegatingMethodVisitor implements Opcodes {
	
	private Label startLabel = null;
	private Label endLabel = new Label();
	private Label skipLabel = new Label();
	/** The method's own handlers, held back so that the guard, which lies inside them, comes first. */
	private final List<Runnable> ownHandlers = new ArrayList<>();

	public BundleMethodVisitor(MethodVisitor mv) {
		super(mv);
	}
	
	@Override
	public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
		ownHandlers.add(() -> super.visitTryCatchBlock(start, end, handler, type));
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		if (startLabel != null) {
			// Registered before the maximums and only once the labels are placed, ahead of the
			// method's own handlers, since the JVM takes the first entry that covers the call. A null
			// type catches every throwable.
			mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
		}
		for (Runnable h : ownHandlers) {
			h.run();
		}
		super.visitMaxs(maxStack, maxLocals);
	}
	
	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		if (opcode == INVOKESPECIAL /* invokespecial */ &&
				"java/util/PropertyResourceBundle".equals(owner) &&
				"<init>".equals(name) &&
				"(Ljava/io/InputStream;)V".equals(desc)) {

			startLabel = new Label();
			mv.visitLabel(startLabel);
			// Values are pushed in setContext's parameter order. The slot numbers assume the local
			// layout of the instrumented method.
			mv.visitVarInsn(ALOAD, 4); // object instance
			mv.visitVarInsn(ALOAD, 1); // classLoader
			mv.visitVarInsn(ALOAD, 2); // bundleName
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)V", false);
			super.visitMethodInsn(opcode, owner, name, desc, itf);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			// The normal path jumps over the handler.
			mv.visitJumpInsn(GOTO, skipLabel); // goto
			// The handler runs with the thrown object on the stack, clears the context, then
			// rethrows it.
			mv.visitLabel(endLabel);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			mv.visitInsn(ATHROW); // athrow
			mv.visitLabel(skipLabel);
		} else {
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		}
	}
}
