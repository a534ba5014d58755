package com.talnolio.javarebel;

class SetAccessibleMethodVisitor extends MethodAdapter implements Opcodes {

	public SetAccessibleMethodVisitor(MethodVisitor mv) {
		super(mv);
	}

	public void visitCode() {
		super.visitCode();
		Label out = new Label();
		// The method returns early only when the flag is false and isManagedClassMember is true.
		// In every other case control reaches out and the original body runs.
		mv.visitVarInsn(21, 1); 							// get flag
		mv.visitJumpInsn(154, out); 						// skip if true
		BytecodeHelper2.emitPremainCheck(mv, out);
		BytecodeHelper2.emitIsActiveCheck(mv, out);
		mv.visitVarInsn(25, 0);									// get object
		mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ReflectionHelper3.class), "isManagedClassMember", "(Ljava/lang/reflect/AccessibleObject;)Z", false); // call static method
		mv.visitJumpInsn(153, out);						// skip if false
		
		mv.visitInsn(177);								// abort
		mv.visitLabel(out);											// skipped
	}


}
