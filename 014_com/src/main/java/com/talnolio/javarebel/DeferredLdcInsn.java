/*
 * Keeps one constant and replays it later as an LDC through visitLdcInsn.
 */
package com.talnolio.javarebel;

public class DeferredLdcInsn implements DeferredInsn {

  private Object value;

  public DeferredLdcInsn(Object value) {
    this.value = value;
  }

  @Override
  public void emit(MethodVisitor mw) {
    mw.visitLdcInsn(value);
  }

}
