/*
 * Emits a static call to getMethodModifiers on methodModifiersName. The call takes an int and a
 * method reference from the stack and leaves an int.
 */
package com.talnolio.javarebel;

public class MethodModifiersEmitter {

	public static final String methodName = "getMethodModifiers";
	public static final String methodDesc = "(I" + ClassNameConstants.methodDescriptor + ")I";

	public static void emitGetMethodModifiers(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, ClassNameConstants.methodModifiersName, methodName, methodDesc, false);
	}

}
