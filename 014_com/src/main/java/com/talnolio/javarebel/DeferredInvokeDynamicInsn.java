/*
 * Captures the name, descriptor, bootstrap handle and bootstrap arguments of an invokedynamic
 * instruction, and replays them unchanged in one visitInvokeDynamicInsn call; the argument array
 * is kept by reference.
 */
package com.talnolio.javarebel;

public class DeferredInvokeDynamicInsn implements DeferredInsn {

  private final String name;
  private final String desc;
  private final Handle bsm;
  private final Object[] bsmArgs;

  public DeferredInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    this.name = name;
    this.desc = desc;
    this.bsm = bsm;
    this.bsmArgs = bsmArgs;
  }

  @Override
  public void emit(MethodVisitor mw) {
    mw.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

}
