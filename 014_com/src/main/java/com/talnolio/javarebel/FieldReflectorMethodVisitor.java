package com.talnolio.javarebel;

/**
 * Passes the object whose field values are accessed through
 * the state migration call first.
 */
class FieldReflectorMethodVisitor extends ExitAwareMethodAdapter {
	final FieldReflectorVisitor owner;
	
	FieldReflectorMethodVisitor(FieldReflectorVisitor classVisitor, MethodVisitor mv) {
		super(mv);
		this.owner = classVisitor;
	}
	
	@Override
	protected void onCodeStart() {
		// method's first parameter is object whose field values are accessed now
		visitVarInsn(25, 1);
		visitInsn(4);
		FieldStateCalls.emitForceStateMigrate(mv);
		
        // Storing back into local 1 means the original body works on the migrated object instead
        // of the one passed in.
        visitVarInsn(58, 1);
	}
}
