package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

/**
 * Rewrites each PropertyResourceBundle(InputStream) constructor call so a bundle context is set
 * before it and cleared after it, on both normal and exceptional exit.
 */
class PropertyBundleCtorAdapter2 extends DelegatingMethodVisitor implements Opcodes {

	private Label guardStart = null;
	private Label guardEnd = new Label();
	private Label skipLabel = new Label();

	public PropertyBundleCtorAdapter2(MethodVisitor emitter) {
		super(emitter);
	}

	@Override
	public void visitEnd() {
		super.visitEnd();
		if (guardStart != null) {
			// Catch-all handler (null type) from guardStart to guardEnd; guardEnd also starts the
			// clearContext-and-rethrow code.
			mv.visitTryCatchBlock(guardStart, guardEnd, guardEnd, null);
		}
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
