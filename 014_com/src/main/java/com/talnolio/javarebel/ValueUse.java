package com.talnolio.javarebel;

final class ValueUse {
	final AbstractInsnNode insn;
	final BasicValue value;
	final BasicValue[] inputs;

	/**
	 * inputs is never null. A given array is stored without copying.
	 */
	ValueUse(AbstractInsnNode opcode, BasicValue value, BasicValue[] copyOf) {
		this.insn = opcode;
		this.value = value;
		inputs = copyOf == null ? new BasicValue[]{} : copyOf;
	}
}
