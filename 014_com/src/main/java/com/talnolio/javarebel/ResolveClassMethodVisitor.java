package com.talnolio.javarebel;

/**
 * Method visitor that adjusts the class returned by resolveClass.
 */
class ResolveClassMethodVisitor extends ExitAwareMethodAdapter {
	
	final ResolveClassVisitor owner;
	
	ResolveClassMethodVisitor(ResolveClassVisitor classVisitor, MethodVisitor mv) {
		super(mv);
		this.owner = classVisitor;
	}
	
	@Override
	protected void onExitInsn(int opcode) {
		// 176 is areturn, so only reference returns get the hook. Other exits pass straight on.
		if (opcode == 176) {
			// inject altered class logic here
			CurrentClassHooks.emitGetCurrentClass(this);
		}
		super.onExitInsn(opcode);
	}
}
