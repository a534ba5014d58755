/*
 * Captures a method call's opcode, owner, name, descriptor and interface flag, and replays them in
 * a single visitMethodInsn call, keeping the flag so calls on interface owners stay marked as
 * such.
 */
package com.talnolio.javarebel;

public class DeferredMethodInsnItf implements DeferredInsn {

  private int opcode;
  private String owner;
  private String name;
  private String desc;
  private boolean isInterface;

  public DeferredMethodInsnItf(int opcode, String owner, String name, String desc,
      boolean isInterface) {
    this.opcode = opcode;
    this.owner = owner;
    this.name = name;
    this.desc = desc;
    this.isInterface = isInterface;
  }

  @Override
  public void emit(MethodVisitor mw) {
    mw.visitMethodInsn(opcode, owner, name, desc, isInterface);
  }

}
