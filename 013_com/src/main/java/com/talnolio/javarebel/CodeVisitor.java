/*
 * Declares the callbacks through which one method's code is reported: annotations, attributes,
 * stack frames, each kind of instruction, labels, switch and try/catch tables, local variable and
 * line number data, and the end of the method.
 */
package com.talnolio.javarebel;

public interface CodeVisitor {
	/**
	 * The annotation callbacks return an AnnotationVisitor, so an annotation's contents go to that
	 * visitor rather than to this one.
	 */
	public AnnotationVisitor visitAnnotation(String desc, boolean visible);
	public AnnotationVisitor visitTypeAnnotation(int typeRef, String desc, boolean visible);

	public void visitAttribute(Attribute attr);
	public void visitCode();

	public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack);

	public void visitInsn(int opcode);
	public void visitVarInsn(int opcode, int var);
	public void visitJumpInsn(int opcode, Label label);

	public void visitLabel(Label label);

	public void visitIntInsn(int opcode, int operand);
	public void visitLdcInsn(int opcode, String cst);
	public void visitConstant(Object cst);
	public void visitTypeInsn(int opcode, int arg1);
	public void visitFieldInsn(int opcode, String owner, String name, String desc);
	public void visitMethodInsn(int opcode, String owner, String name, String desc);
	public void visitInvokeDynamicInsn(int opcode, Label label);

	public void visitMultiANewArray(String desc, int dims);

	public void visitLocalVariable(Label start, Label end, Label index, String name);
	public void visitMaxs(String name, String desc, String signature, Label start, Label end, int index);
	public void visitLineNumber(int line, int start);
	public AnnotationVisitor visitAnnotationDefault();
	public void visitEnd();
	/**
	 * The keys and values arrays are passed side by side, along with one separate label.
	 */
	public void visitLookupSwitch(Label label, int[] keys, Label[] values);
	public void visitTryCatch(int min, int max, Label label, Label[] values);
}
