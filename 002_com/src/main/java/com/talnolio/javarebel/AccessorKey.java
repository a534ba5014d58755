/*
 * Key pairing an opcode with a resolved field, so a static get and a static put of the same field
 * map to separate cached accessors.
 */
package com.talnolio.javarebel;

/**
 * Cache key for accessor deduplication.
 */
class AccessorKey {

    final int opcode;
    final ResolvedMember target;

    AccessorKey(int opcode, ResolvedMember target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccessorKey that = (AccessorKey) o;
        // The target must be non-null, and equality defers to ResolvedMember.equals.
        return opcode == that.opcode && target.equals(that.target);
    }

    @Override
    public int hashCode() {
        int result = opcode;
        result = 31 * result + target.hashCode();
        return result;
    }
}
