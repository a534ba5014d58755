/*
 * Holds a plain method call target and emits it as a single method instruction. Its getters let
 * callers rebuild the target as a method handle.
 */
package com.talnolio.javarebel;

public class DirectInvokeSite implements InvokeSite {

  final int opcode;
  final String owner;
  final String name;
  final String desc;

  public DirectInvokeSite(int opcode, String owner, String name, String desc) {
    this.opcode = opcode;
    this.owner = owner;
    this.name = name;
    this.desc = desc;
  }

  public int getOpcode() {
    return opcode;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  public String getDesc() {
    return desc;
  }

  @Override
  public void emit(MethodVisitor mv) {
    // The interface flag is always false, so targets are never emitted as interface methods.
    mv.visitMethodInsn(opcode, owner, name, desc, false);
  }

}
