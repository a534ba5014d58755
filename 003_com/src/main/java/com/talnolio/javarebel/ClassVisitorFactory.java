/*
 * Implements ClassTransformer by wrapping each next visitor in a new ClassVisitorAdapter.
 */
package com.talnolio.javarebel;

class ClassVisitorFactory implements ClassTransformer {
	public ClassVisitor create(ClassVisitor next) {
		return new ClassVisitorAdapter(next);
	}
}
