/*
 * Builds a ResourceBundleClassVisitor placed in front of the given next visitor.
 */
package com.talnolio.javarebel;

final class ResourceBundleVisitorFactory implements ClassVisitorBuilder {

	public ClassVisitor build(ClassVisitor next) {
		return new ResourceBundleClassVisitor(next);
	}
}
