package com.talnolio.javarebel;

final class ReflectionWrapperBuilder implements ClassBuilder {
	/**
	 * Wraps the input in a ResourceCacheClassVisitor, like the other wrapper builders.
	 */
	public ClassVisitorInput build(ClassVisitorInput cv) {
		return new ResourceCacheClassVisitor(cv);
	}
}
