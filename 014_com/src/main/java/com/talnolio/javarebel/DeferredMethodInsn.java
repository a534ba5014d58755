/*
 * Captures an opcode, owner, name and descriptor and replays them on emit as a field instruction,
 * giving the optional remapper's rewriter the first chance to write something else.
 */
package com.talnolio.javarebel;

public class DeferredMethodInsn implements DeferredInsn {

  private int opcode;
  private String owner;
  private String name;
  private String desc;
  private ReloadableClassVisitor2 remapper;

  public DeferredMethodInsn(int opcode, String owner, String name, String desc,
      ReloadableClassVisitor2 remapper) {
    this.opcode = opcode;
    this.owner = owner;
    this.name = name;
    this.desc = desc;
    this.remapper = remapper;
  }

  @Override
  public void emit(MethodVisitor mw) {
    if (remapper != null) {
      // visitFieldInsn runs only when rewriteInsn returns false, so the instruction is never
      // written twice.
      if (!remapper.getRewriter().rewriteInsn(mw, opcode, owner, name, desc)) {
        mw.visitFieldInsn(opcode, owner, name, desc);
      }
    } else {
      mw.visitFieldInsn(opcode, owner, name, desc);
    }
  }
}
