package com.talnolio.javarebel;

final class ResourceBundleVisitorFactory implements ClassVisitorWrapper {

	/**
	 * Returns a new ResourceBundleClassVisitor around next on every call.
	 */
	public ClassVisitor transform(ClassVisitor next) {
		return new ResourceBundleClassVisitor(next);
	}
}
