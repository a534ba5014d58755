/*
 * Rewrites each PropertyResourceBundle(InputStream) constructor call. Local slots 0 and 1 are
 * passed to BundleContext.setContext as loader and name just before the call, and clearContext
 * runs after it on both normal and exceptional exit.
 */
package com.talnolio.javarebel;

class PropertyBundleInitAdapter extends MethodAdapter implements Opcodes {

	private Label tryStart = new Label();
	private Label handler = new Label();
	private Label end = new Label();

	public PropertyBundleInitAdapter(MethodVisitor mv){
		super(mv);
	}

	public void visitCode(){
		super.visitCode();
		// The catch-all entry is declared here, ahead of the method's own handlers. It covers
		// setContext, the constructor and the clearContext on the normal path.
		mv.visitTryCatchBlock(tryStart, handler, handler, null);
	}

	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean iface){
		if(opcode == INVOKESPECIAL && "java/util/PropertyResourceBundle".equals(owner) && "<init>".equals(name) && "(Ljava/io/InputStream;)V".equals(desc)){
			mv.visitLabel(tryStart);

			// BundleContext.setContext(classLoader, name)
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;)V", false);

			super.visitMethodInsn(opcode, owner, name, desc, iface);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			mv.visitJumpInsn(GOTO, end);
			mv.visitLabel(handler);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			// Rethrows the caught throwable once the context is cleared.
			mv.visitInsn(ATHROW);
			mv.visitLabel(end);

		}else{
			super.visitMethodInsn(opcode, owner, name, desc, iface);
		}
	}

}
