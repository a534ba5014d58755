/*
 * Prepends a guard to checkPackageSigners that passes local variable 2, a String, to
 * RebelState.isPluginClassActive; on true the method returns at once, otherwise execution falls
 * through to the original body.
 */
package com.talnolio.javarebel;

class CheckPackageSignersVisitor extends MethodAdapter {

	final SecureClassLoaderVisitor owner;
	
	CheckPackageSignersVisitor(SecureClassLoaderVisitor owner, MethodVisitor mw) {
		super(mw);
		this.owner = owner;
	}

	public void visitCode() {
		super.visitCode();

		Label out = new Label();
		mv.visitVarInsn(25, 2); // aload 2
		mv.visitMethodInsn(184, TypeDescriptor.getInternalName(RebelState.class), "isPluginClassActive", "(Ljava/lang/String;)Z", false); // call static method
		mv.visitJumpInsn(153, out); // skip if false
		mv.visitInsn(177); // abort

		mv.visitLabel(out);
	}
}
