/*
 * Pairs a field opcode with its resolved member, so InvokeRewriter generates one cached synthetic
 * accessor for each distinct kind of access and target.
 */
package com.talnolio.javarebel;

class AccessorKey {

  final int opcode;
  final ResolvedMember target;

  AccessorKey(int opcode, ResolvedMember target) {
    this.opcode = opcode;
    this.target = target;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final AccessorKey that = (AccessorKey) o;

    // Equality relies on ResolvedMember.equals, which compares the member and its changeset by
    // identity.
    return opcode == that.opcode &&
           target.equals(that.target);
  }

  @Override
  public int hashCode() {
    int result = opcode;
    result = 31 * result + target.hashCode();
    return result;
  }

}
