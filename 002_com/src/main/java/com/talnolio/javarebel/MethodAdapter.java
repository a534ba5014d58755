package com.talnolio.javarebel;

/**
 * A method visitor of the older api that passes every call on to the given visitor; subclasses
 * override the calls they change, method calls in their four-argument form.
 */
public class MethodAdapter extends MethodVisitor {

  public MethodAdapter(MethodVisitor mv) {
    super(Opcodes.ASM4, mv);
  }
}
