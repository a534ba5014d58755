package com.talnolio.javarebel;

final class FourthEnterExitVisitorFactory implements ClassVisitorWrapper {

	/**
	 * Returns a new EnterExitClassVisitor around next, the same as the other numbered factories.
	 */
	public ClassVisitor transform(ClassVisitor next) {
		return new EnterExitClassVisitor(next);
	}
}
