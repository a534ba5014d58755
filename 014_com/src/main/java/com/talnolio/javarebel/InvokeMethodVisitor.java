/*
 * Replaces each call to MethodAccessor.invoke in the wrapped method: it pushes this on top of that
 * call's arguments, then emits the call produced by InvocationHooks.emitMethodInvoke.
 */
package com.talnolio.javarebel;

class InvokeMethodVisitor extends ExitAwareMethodAdapter {
	final MethodReflectionVisitor owner;

	InvokeMethodVisitor(MethodReflectionVisitor classVisitor, MethodVisitor mv) {
		super(mv);
		this.owner = classVisitor;
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		if (name.equals("invoke")
		    && owner.equals("sun/reflect/MethodAccessor")) {
			super.visitVarInsn(25, 0); // load this
			InvocationHooks.emitMethodInvoke(this);
		}
		else {
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		}
	}
}
