/*
 * Collects every label visited in the body. A local variable entry is dropped if its end label was
 * never visited, or if its name, start label and end label repeat an entry already passed on. Both
 * sets are created on first use.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

final class TryCatchDedupMethodVisitor extends DelegatingMethodVisitor implements Opcodes {
	
	private Set<Label> handlerLabels;
	private Set<TryCatchKey> seenBlocks;
	
	public TryCatchDedupMethodVisitor(MethodVisitor mv) {
		super(mv);
	}
	
	@Override
	public void visitLabel(Label label) {
		super.visitLabel(label);
		if (handlerLabels == null) {
			handlerLabels = new HashSet<Label>();
		}
		handlerLabels.add(label);
	}

	@Override
	public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
		// With no labels visited yet, every entry is dropped.
		if (handlerLabels == null || !handlerLabels.contains(end)){			
			return;
		}
		if (seenBlocks == null) {
			seenBlocks = new HashSet<TryCatchKey>();
		}
		// The key ignores descriptor, signature and index, so entries that differ only in those
		// keep just the first.
		if (seenBlocks.add(new TryCatchKey(name, start, end))) {
			super.visitLocalVariable(name, desc, signature, start, end, index);
		}		
	}
}
