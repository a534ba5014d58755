/*
 * Keeps an array type descriptor and an int, and replays them as a MULTIANEWARRAY through
 * visitMultiANewArrayInsn, where the int is the dimension count.
 */
package com.talnolio.javarebel;

public class DeferredStringIntInsn implements DeferredInsn {

  private String name;
  private int index;

  public DeferredStringIntInsn(String name, int index) {
    this.name = name;
    this.index = index;
  }

  @Override
  public void emit(MethodVisitor mw) {
    mw.visitMultiANewArrayInsn(name, index);
  }

}
