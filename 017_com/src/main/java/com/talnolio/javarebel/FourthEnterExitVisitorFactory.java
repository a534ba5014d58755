/*
 * Builds an EnterExitClassVisitor placed in front of the given next visitor.
 */
package com.talnolio.javarebel;

final class FourthEnterExitVisitorFactory implements ClassVisitorBuilder {

	public ClassVisitor build(ClassVisitor next) {
		return new EnterExitClassVisitor(next);
	}
}
