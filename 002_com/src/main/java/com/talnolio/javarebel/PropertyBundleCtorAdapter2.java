package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites each PropertyResourceBundle(InputStream) constructor call so a bundle context is set
 * before it and cleared after it, on both normal and exceptional exit.
 */
class PropertyBundleCtorAdapter2 extends DelegatingMethodVisitor implements Opcodes {

	private Label guardStart = null;
	private Label guardEnd = new Label();
	private Label skipLabel = new Label();
	/** The method's own handlers, held back so that the guard, which lies inside them, comes first. */
	private final List<Runnable> ownHandlers = new ArrayList<>();

	public PropertyBundleCtorAdapter2(MethodVisitor emitter) {
		super(emitter);
	}

	@Override
	public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
		ownHandlers.add(() -> super.visitTryCatchBlock(start, end, handler, type));
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		if (guardStart != null) {
			// Catch-all handler (null type) from guardStart to guardEnd; guardEnd also starts the
			// clearContext-and-rethrow code. It goes before the method's own handlers, since the JVM
			// takes the first entry that covers the call.
			mv.visitTryCatchBlock(guardStart, guardEnd, guardEnd, null);
		}
		for (Runnable h : ownHandlers) {
			h.run();
		}
		super.visitMaxs(maxStack, maxLocals);
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		if (opcode == INVOKESPECIAL && "java/util/PropertyResourceBundle".equals(owner) && "<init>".equals(name)
				&& "(Ljava/io/InputStream;)V".equals(desc)) {
			guardStart = new Label();
			Label startupDoneLabel = new Label();
			// Emits a check that branches to startupDoneLabel, where the constructor is called
			// without any context.
			InternalFactory.getInstance().getPluginIntegration().startupDoneCheck(mv, startupDoneLabel);

			mv.visitLabel(guardStart);
			// Slots 4, 1 and 2 are passed as class loader, bundle name and locale, so the
			// rewritten method must hold those values there.
			mv.visitVarInsn(ALOAD, 4);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ALOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "setContext",
					"(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)V", false);
			super.visitMethodInsn(opcode, owner, name, desc, itf);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			// The normal path jumps over the handler and the plain call.
			mv.visitJumpInsn(GOTO, skipLabel);
			// catch
			mv.visitLabel(guardEnd);
			// clear the bundle context
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			// rethrow exception
			mv.visitInsn(ATHROW);
			// startup guard label
			mv.visitLabel(startupDoneLabel);
			// plain constructor call without context
			super.visitMethodInsn(opcode, owner, name, desc, itf);
			mv.visitLabel(skipLabel);
		} else {
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		}
	}

}
