/*
 * Replaces each call to ConstructorAccessor.newInstance in the wrapped method: it pushes this on
 * top of that call's arguments, then emits the hook call from
 * InvocationHooks.emitConstructorNewInstance.
 */
package com.talnolio.javarebel;

class NewInstanceMethodVisitor extends ExitAwareMethodAdapter {
	final NewInstanceVisitor owner;

	NewInstanceMethodVisitor(NewInstanceVisitor classVisitor, MethodVisitor mv) {
		super(mv);
		this.owner = classVisitor;
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		if (name.equals("newInstance")
		    && owner.equals("sun/reflect/ConstructorAccessor")) {
			super.visitVarInsn(25, 0); // load this
			InvocationHooks.emitConstructorNewInstance(this);
		}
		else {
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		}
	}
}
