/*
 * accept places a start label and emits a jump with a nonstandard opcode that targets it. It then
 * uses CodeEmitter to emit new, dup, a push of the message string, a call to the String
 * constructor and a throw.
 */
package com.talnolio.javarebel;

/**
 * Emits a method body that throws a NoSuchMethodError naming the owner class and the method.
 */
class InitErrorEmitter implements VisitorCallback {
	
	final int access;
	
	final String name;
	
	final String descriptor;
	
	final DispatchClassAdapter owner;
	
	InitErrorEmitter(DispatchClassAdapter owner, int access, String name, String descriptor) {
		this.owner = owner;
		this.access = access;
		this.name = name;
		this.descriptor = descriptor;
	}
	
	public void accept(MethodVisitor visitor) {
		Label start = new Label();
		visitor.visitLabel(start);
		visitor.visitJumpInsn(50001, start);
		CodeEmitter emitter = new CodeEmitter(visitor, access, name, descriptor);
		emitter.newInstance(TypeDescriptor.getType(NoSuchMethodError.class));
		emitter.dup();
		// The message is the owner's class name, then a dot, then name and descriptor joined
		// together; for a method run()V it ends in ".run()V".
		emitter.push(DispatchClassAdapter.getClassName(owner) + '.' + name + descriptor);
		emitter.invokeConstructor(TypeDescriptor.getType(NoSuchMethodError.class), MethodDescriptor.getMethod("void <init>(String)"));
		emitter.throwException();
	}
	
}
