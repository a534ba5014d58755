/*
 * Adds a call at the very start of main. It pushes the owning class as a constant and the argument
 * array, then calls MainHook.main(Class, String[]) before the original body runs.
 */
package com.talnolio.javarebel;

class MainMethodCallAdapter extends ExitAwareMethodAdapter {

	final MainMethodInjector transformer;

	public MainMethodCallAdapter(MainMethodInjector transformer, MethodVisitor mv) {
		super(mv);
		this.transformer = transformer;
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// className must already be set by MainMethodInjector.visit, which runs before any method
		// is visited.
		mv.visitLdcInsn(TypeDescriptor.getObjectType(transformer.className));
		// Local slot 0 of a static main(String[]) holds the argument array.
		mv.visitVarInsn(25, 0);
		mv.visitMethodInsn(184, TypeDescriptor.getInternalName(MainHook.class), "main",
			"(Ljava/lang/Class;[Ljava/lang/String;)V", false);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// The injected prologue pushes two values, so max stack must be at least 2; a main
		// declared with max stack 1 is written with 2.
		super.visitMaxs(Math.max(2, maxStack), maxLocals);
	}

}
