/*
 * After a $SwitchMap$ GETSTATIC or a static $SWITCH_TABLE$ call, adds one to the next ordinal()
 * result, matching tables whose entries sit at ordinal plus one.
 */
package com.talnolio.javarebel;

public class SwitchMapOrdinalAdapter extends ExitInsnAdapter {

	/**
	 * Armed by a switch-map read and cleared after the first ordinal() call is adjusted.
	 */
	private boolean sawSwitchMap = false;

	public SwitchMapOrdinalAdapter(MethodVisitor cv) {
		super(cv);
	}

	@Override
	public void visitFieldInsn(int opcode, java.lang.String owner, java.lang.String name, java.lang.String desc) {
		if (opcode == Opcodes.GETSTATIC && name.startsWith("$SwitchMap$")) {
			sawSwitchMap = true;
		}
		super.visitFieldInsn(opcode, owner, name, desc);
	}

	@Override
	public void visitMethodInsn(int opcode, java.lang.String owner, java.lang.String name, java.lang.String desc, boolean itf) {
		super.visitMethodInsn(opcode, owner, name, desc, itf);
		if (opcode == Opcodes.INVOKESTATIC && name.startsWith("$SWITCH_TABLE$")) {
			sawSwitchMap = true;
		} else if (sawSwitchMap && name.equals("ordinal") && desc.equals("()I")) {
			super.visitInsn(Opcodes.ICONST_1);
			super.visitInsn(Opcodes.IADD);
			sawSwitchMap = false;
		}
	}

}
