package com.talnolio.javarebel;

final class ValueUse {
	final AbstractInsnNode insn;
	final ParamType value;
	final ParamType[] inputs;

	/**
	 * inputs is never null. A given array is stored without copying.
	 */
	ValueUse(AbstractInsnNode opcode, ParamType value, ParamType[] copyOf) {
		this.insn = opcode;
		this.value = value;
		inputs = copyOf == null ? new ParamType[]{} : copyOf;
	}
}
