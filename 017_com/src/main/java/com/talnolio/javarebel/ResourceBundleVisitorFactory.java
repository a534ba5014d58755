package com.talnolio.javarebel;

final class ResourceBundleVisitorFactory implements ClassVisitorWrapper {

	/**
	 * Returns a new ResourceBundleClassVisitor around next on every call.
	 */
	public mD transform(mD next) {
		return new ResourceBundleClassVisitor(next);
	}
}
