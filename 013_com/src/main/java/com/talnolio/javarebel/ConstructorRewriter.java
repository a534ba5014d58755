/*
 * Generates a replacement constructor body that forwards construction: it fetches an object from
 * the class's static accessor and calls that object's __init__ with the new instance and the
 * original arguments.
 */
package com.talnolio.javarebel;

class ConstructorRewriter implements ClassEmitter {

	private final int access;
	private final String name;
	private final String descriptor;
	private final ClassNameRewriter transformer;

	ConstructorRewriter(ClassNameRewriter transformer, int access, String name, String descriptor) {
		this.transformer = transformer;
		this.access = access;
		this.name = name;
		this.descriptor = descriptor;
	}

	public void accept(CodeSink cv) {
		MethodGenerator ca = new MethodGenerator(cv, access, name, descriptor);
		ca.visitCode();
		String ic = transformer.className + "$$I";

		// 184 = invokestatic
		ca.visitMethodInsn(184, transformer.className, "__rebel_accessor__", "()L"+ic+";");
		// The accessor's result stays on the stack below this and the arguments, as the receiver
		// of the interface call.
		ca.loadThis();
		ca.loadArgs();

		TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(descriptor);
		// The __init__ descriptor is the constructor's own with the class type prepended, e.g.
		// (ILjava/lang/String;)V on class a/B becomes (La/B;ILjava/lang/String;)V.
		TypeDescriptor[] nargs = new TypeDescriptor[args.length + 1];
		System.arraycopy(args, 0, nargs, 1, args.length);
		nargs[0] = TypeDescriptor.getObjectType(transformer.className);
		// 185 = invokeinterface
		ca.visitMethodInsn(185, ic, "__init__", TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(descriptor), nargs));
		// 177 = return
		ca.visitInsn(177);
		ca.endMethod();
	}
}
