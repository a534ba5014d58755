/*
 * Each create call wraps the given ClassWriter in a fresh DefaultTransformer.
 */
package com.talnolio.javarebel;

final class RuntimeTransformerFactory implements ClassWriterFactory {
	
	public final ClassVisitor create(ClassWriter src) {
		return new DefaultTransformer(src);
	}
}
