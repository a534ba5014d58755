/*
 * One recorded use of a value: the instruction, the value it produced and the values it took as
 * inputs. A null inputs array becomes an empty one so that callers can loop over it without a null
 * check.
 */
package com.talnolio.javarebel;

final class ValueUse {
	final Instruction insn;
	final BasicValue value;
	final BasicValue[] inputs;

	ValueUse(Instruction opcode, BasicValue value, BasicValue[] copyOf) {
		this.insn = opcode;
		this.value = value;
		inputs = copyOf == null ? new BasicValue[]{} : copyOf;
	}
}
