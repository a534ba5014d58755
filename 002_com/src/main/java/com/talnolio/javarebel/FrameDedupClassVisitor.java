/*
 * Gives every method a FrameDedupMethodVisitor, so that at most one stack map frame is passed on
 * at each instruction position.
 */
package com.talnolio.javarebel;

public class FrameDedupClassVisitor extends DelegatingClassVisitor implements Opcodes {

	public FrameDedupClassVisitor(ClassVisitor cv) {
		super(cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		return new FrameDedupMethodVisitor(mv);
	}
}
