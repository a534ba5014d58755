/*
 * Prepares a MethodGenerator for the method's header over the given sink, then leaves all body
 * emission to the transformer.
 */
package com.talnolio.javarebel;

class MethodRewriter  implements ClassEmitter {

	private final int access;
	private final String name;
	private final String descriptor;
	private final String signature;
	private final String[] exceptions;
	private final ClassNameRewriter transformer;

	MethodRewriter(ClassNameRewriter transformer, int access, String name, String descriptor, String signature, String[] exceptions) {
		this.transformer = transformer;
		this.access = access;
		this.name = name;
		this.descriptor = descriptor;
		this.signature = signature;
		this.exceptions = exceptions;
	}

	public void accept(CodeSink cv) {
		MethodGenerator ca = new MethodGenerator(cv, access, name, descriptor);
		// The generator only knows access, name and descriptor, so the signature and exceptions
		// are passed alongside it.
		transformer.emitMethod(ca, access, name, descriptor, signature, exceptions);
	}
}
