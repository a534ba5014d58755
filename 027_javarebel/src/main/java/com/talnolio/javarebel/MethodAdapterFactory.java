/*
 * Declares a factory whose single method wraps a ClassSink in a new ClassVisitor.
 */
package com.talnolio.javarebel;

public interface MethodAdapterFactory {

	public abstract ClassVisitor createAdapter(ClassSink cv);

}
