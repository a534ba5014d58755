/*
 * A VisitorCallback whose accept ignores its argument and calls visitEnd on the writer it stored
 * at construction.
 */
package com.talnolio.javarebel;

class VoidReturnEmitter implements VisitorCallback {
	
	final MethodVisitor writer;
	
	final DispatchClassAdapter owner;
	
	VoidReturnEmitter(DispatchClassAdapter owner, MethodVisitor writer) {
		this.owner = owner;
		this.writer = writer;
	}
	
	public void accept(MethodVisitor visitor) {
		writer.visitEnd();
	}
	
}
