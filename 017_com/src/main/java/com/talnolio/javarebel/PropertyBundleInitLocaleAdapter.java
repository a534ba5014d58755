package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class PropertyBundleInitLocaleAdapter extends MethodAdapter implements Opcodes {

	private Label tryStart = null;
	private Label handler = new Label();
	private Label end = new Label();
	/** The method's own handlers, held back so that the guard, which lies inside them, comes first. */
	private final List<Runnable> ownHandlers = new ArrayList<>();

	public PropertyBundleInitLocaleAdapter(MethodVisitor mv){
		super(mv);
	}

	public void visitTryCatchBlock(Label start, Label stop, Label target, String type){
		ownHandlers.add(() -> super.visitTryCatchBlock(start, stop, target, type));
	}

	public void visitMaxs(int maxStack, int maxLocals){
		// Only a wrapped call has placed labels; the guard goes before the method's own handlers,
		// since the JVM takes the first entry that covers the call.
		if(tryStart != null){
			mv.visitTryCatchBlock(tryStart, handler, handler, null);
		}
		for(Runnable h : ownHandlers){
			h.run();
		}
		super.visitMaxs(maxStack, maxLocals);
	}

	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean iface){
		if(opcode == INVOKESPECIAL && "java/util/PropertyResourceBundle".equals(owner) && "<init>".equals(name) && "(Ljava/io/InputStream;)V".equals(desc)){
			// Labels are per adapter, so only one matching constructor call per method can be
			// wrapped.
			tryStart = new Label();
			mv.visitLabel(tryStart);

			// local4: class loader, local1: bundle name, local2: locale
			mv.visitVarInsn(ALOAD, 4);

			// BundleContext.setContext(classLoader, bundleName, locale)
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ALOAD, 2);
			// Consumes only the three values just pushed; the constructor's operands below them
			// stay in place.
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)V", false);

			super.visitMethodInsn(opcode, owner, name, desc, iface);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			mv.visitJumpInsn(GOTO, end);
			// Any throwable from the wrapped range clears the context, then is rethrown.
			mv.visitLabel(handler);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			mv.visitInsn(ATHROW);
			mv.visitLabel(end);

		}else{
			super.visitMethodInsn(opcode, owner, name, desc, iface);
		}
	}

}
