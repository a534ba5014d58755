/*
 * Applies the same wrapping as the name-based adapter, but setContext receives local slot 3 as the
 * loader and slots 0 and 1 as base and suffix, which BundleContext joins into one name.
 */
package com.talnolio.javarebel;

class PropertyBundleInitSuffixAdapter extends MethodAdapter implements Opcodes {

	private Label tryStart = new Label();
	private Label handler = new Label();
	private Label end = new Label();

	public PropertyBundleInitSuffixAdapter(MethodVisitor mv){
		super(mv);
	}

	public void visitCode(){
		super.visitCode();
		mv.visitTryCatchBlock(tryStart, handler, handler, null);
	}

	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean iface){
		if(opcode == INVOKESPECIAL && "java/util/PropertyResourceBundle".equals(owner) && "<init>".equals(name) && "(Ljava/io/InputStream;)V".equals(desc)){
			mv.visitLabel(tryStart);

			//[stack0]  = class loader
			mv.visitVarInsn(ALOAD, 3);

			// BundleContext.setContext(classLoader, name, suffix)
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/String;)V", false);

			super.visitMethodInsn(opcode, owner, name, desc, iface);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			mv.visitJumpInsn(GOTO, end);
			// Handler for any throwable raised in the guarded range: it clears the context, then
			// rethrows the throwable unchanged.
			mv.visitLabel(handler);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			mv.visitInsn(ATHROW);
			mv.visitLabel(end);

		}else{
			super.visitMethodInsn(opcode, owner, name, desc, iface);
		}
	}

}
