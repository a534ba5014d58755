package com.talnolio.javarebel;

final class RuntimeTransformerFactory implements RuntimeFactory {
	
	/**
	 * Builds a new DefaultTransformer on every call, one per source.
	 */
	public final ClassVisitor create(ClassSource src) {
		return new DefaultTransformer(src);
	}
}
