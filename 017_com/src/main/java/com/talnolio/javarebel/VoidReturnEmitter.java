package com.talnolio.javarebel;

class VoidReturnEmitter implements VisitorCallback {
	
	final MethodBodyVisitor writer;
	
	final DispatchClassAdapter owner;
	
	VoidReturnEmitter(DispatchClassAdapter owner, MethodBodyVisitor writer) {
		this.owner = owner;
		this.writer = writer;
	}
	
	/**
	 * Ignores the visitor passed in and finishes the stored writer instead.
	 */
	public void accept(MethodBodyVisitor visitor) {
		writer.finish();
	}
	
}
