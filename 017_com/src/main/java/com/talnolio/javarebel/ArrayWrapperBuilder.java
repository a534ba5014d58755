package com.talnolio.javarebel;

final class ArrayWrapperBuilder implements ClassBuilder {
	public ClassVisitorInput build(ClassVisitorInput cv) {
		// Wraps the input in a ResourceCacheClassVisitor, like the other wrapper builders.
		return new ResourceCacheClassVisitor(cv);
	}
}
