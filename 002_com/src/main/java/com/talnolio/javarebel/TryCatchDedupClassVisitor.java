package com.talnolio.javarebel;

/**
 * Filters the local variable entries of every method: entries whose end label is never visited
 * are dropped, and entries with the same name, start label and end label are passed on only once.
 */
public final class TryCatchDedupClassVisitor extends DelegatingClassVisitor implements Opcodes {


	public TryCatchDedupClassVisitor(ClassVisitor cv) {
		super(cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Null means the delegate skips this method; returning null keeps it skipped.
		if (mv == null) {
			return null;
		}
		return new TryCatchDedupMethodVisitor(mv);
	}
	
}
