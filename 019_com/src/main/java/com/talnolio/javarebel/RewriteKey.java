/*
 * Cache key for a static-field helper: the opcode plus the resolved member, so a get and a put of
 * one field map to different helpers; member must be non-null.
 */
package com.talnolio.javarebel;

class RewriteKey {

  final int opcode;
  final ResolvedMember member;

  RewriteKey(int opcode, ResolvedMember member) {
    this.opcode = opcode;
    this.member = member;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof RewriteKey)) {
      return false;
    } else {
      RewriteKey k = (RewriteKey) o;
      return opcode == k.opcode && member.equals(k.member);
    }
  }

  @Override
  public int hashCode() {
    return 31 * opcode + member.hashCode();
  }
}
