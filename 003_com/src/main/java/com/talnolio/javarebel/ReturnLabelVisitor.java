package com.talnolio.javarebel;

class ReturnLabelVisitor extends MethodAdapter implements
		Opcodes {

	/**
	 * The label placed before a return or throw instruction.
	 */
	private Label returnLabel;

	/**
	 * Constructor for ReturnLabelVisitor.
	 * 
	 * @param mv the method emitter to forward to
	 */
	public ReturnLabelVisitor(MethodVisitor mv) {
		super(mv);
	}

	public void visitInsn(int opcode) {
		// The range IRETURN..RETURN covers every return opcode. A new label goes before each exit,
		// so the latest one wins.
		if ((opcode >= IRETURN && opcode <= RETURN) || opcode == ATHROW) {
			returnLabel = new Label();
			super.visitLabel(returnLabel);
		}

		super.visitInsn(opcode);
	}

	/**
	 * Returns null until a return or throw has been visited.
	 */
	public Label getReturnLabel() {
		return returnLabel;
	}

}
