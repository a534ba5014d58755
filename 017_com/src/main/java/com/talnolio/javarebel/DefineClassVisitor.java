/*
 * Instruments defineClass(String, byte[], int, int, ProtectionDomain): on entry the class bytes
 * pass through AgentBootstrap.transform and replace the byte array, offset and length arguments,
 * and before each reference return the defined Class goes to AgentBootstrap.afterDefineClass
 * unless the emitted checks jump past that call.
 */
package com.talnolio.javarebel;

public class DefineClassVisitor extends MethodAdapter implements Opcodes {

	private String methodName;

	private String methodDesc;

	public DefineClassVisitor(MethodVisitor mv, String methodName, String methodDesc) {
		super(mv);
		this.methodName = methodName;
		this.methodDesc = methodDesc;
	}

	@Override
	public void visitCode() {
		super.visitCode();

		if (methodName.equals("defineClass") && methodDesc.equals("(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;")) {
			// place the code from the static method to override argument values
			mv.visitVarInsn(25, 0);
			mv.visitVarInsn(25, 1);
			mv.visitVarInsn(25, 2);
			mv.visitVarInsn(21, 3);
			mv.visitVarInsn(21, 4);
			mv.visitMethodInsn(184, TypeDescriptor.getInternalName(AgentBootstrap.class), "transform", "(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)[B", false);
			// Because the array is replaced, offset is reset to 0 and length to the new array's
			// length; for example a 1200-byte result gives offset 0 and len 1200.
			mv.visitVarInsn(58, 2); // store the classBody
			mv.visitInsn(3);
			mv.visitVarInsn(54, 3); // store 0 into offset
			mv.visitVarInsn(25, 2);
			mv.visitInsn(190);
			mv.visitVarInsn(54, 4); // store classBody length into len
		} 
	}

	public void visitInsn(int var) {
		if (var == 176 && methodName.equals("defineClass") && methodDesc.equals("(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;")) {
			Label out = new Label();
			BytecodeHelper2.emitPremainCheck(mv, out);
			BytecodeHelper2.emitIsActiveCheck(mv, out);
			// dup value
			mv.visitInsn(89); 
			
			// stack is: value, value
			mv.visitVarInsn(25, 0);
			mv.visitVarInsn(25, 1);
			mv.visitMethodInsn(184, TypeDescriptor.getInternalName(AgentBootstrap.class), "afterDefineClass", "(Ljava/lang/Class;Ljava/lang/ClassLoader;Ljava/lang/String;)V", false);
			mv.visitLabel(out);
		}
		super.visitInsn(var);
	}
}
