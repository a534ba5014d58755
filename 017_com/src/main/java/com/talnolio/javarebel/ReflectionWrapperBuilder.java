/*
 * Wraps the given visitor in a ResourceCacheClassVisitor for the chain.
 */
package com.talnolio.javarebel;

final class ReflectionWrapperBuilder implements ClassVisitorBuilder {
	public ClassVisitor build(ClassVisitor cv) {
		return new ResourceCacheClassVisitor(cv);
	}
}
