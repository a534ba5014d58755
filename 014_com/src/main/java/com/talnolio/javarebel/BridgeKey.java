/*
 * Hash key that pairs a field-access opcode with a resolved field, so the bridge cache keeps reads
 * and writes of the same field apart.
 */
package com.talnolio.javarebel;

class BridgeKey {
	final int opcode;
	final ResolvedField field;

	BridgeKey(int opcode, ResolvedField field) {
		this.opcode = opcode;
		this.field = field;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof BridgeKey)) return false;
		BridgeKey k = (BridgeKey)other;
		return k.opcode == opcode && field.equals(k.field);
	}

	@Override
	public int hashCode() {
		return 31 * opcode + field.hashCode();
	}
}
