/*
 * Builds a BundleClassAdapter placed in front of the given next visitor.
 */
package com.talnolio.javarebel;

final class BundleAdapterFactory implements ClassVisitorBuilder {

	public ClassVisitor build(ClassVisitor next) {
		return new BundleClassAdapter(next);
	}
}
