package com.talnolio.javarebel;

final class BundleAdapterFactory implements ClassVisitorWrapper {

	/**
	 * Returns a new BundleClassAdapter around next on every call.
	 */
	public ClassVisitor transform(ClassVisitor next) {
		return new BundleClassAdapter(next);
	}
}
