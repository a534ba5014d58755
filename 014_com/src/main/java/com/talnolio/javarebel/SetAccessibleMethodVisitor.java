package com.talnolio.javarebel;

class SetAccessibleMethodVisitor extends ExitAwareMethodAdapter {
	final SetAccessibleVisitor owner;
	
	SetAccessibleMethodVisitor(SetAccessibleVisitor classVisitor, MethodVisitor mv) {
		super(mv);
		this.owner = classVisitor;
	}

	@Override
	protected void onCodeStart() {
		Label someLabel = new Label();
		
		// Var #1 = flag passed to setAccessible0
		b(21, 1);
		// Var #1 OR honourAccessible
		a(178, ClassNameConstants.honourAccessibleOwner, "honourAccessible", "Z");
		a_4(128);

		// Opcode 154 jumps when the OR result is non-zero, skipping the early return into the
		// original body.
		a(154, someLabel);

		// return early when both are false
		a_4(177);

		a(someLabel);

		// remaining original code in the method
	}
}
