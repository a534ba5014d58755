/*
 * Value key that pairs an opcode with a resolved target member. Keys are equal only when both
 * fields match, and hashCode mixes the same two fields.
 */
package com.talnolio.javarebel;

class RewriteKey {

    final int opcode;
    final ResolvedMember target;

    RewriteKey(int opcode, ResolvedMember target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        RewriteKey that = (RewriteKey) obj;
        return opcode == that.opcode && target.equals(that.target);
    }

    @Override
    public int hashCode() {
        return 31 * opcode + target.hashCode();
    }
}
