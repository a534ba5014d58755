/*
 * Sends try-catch blocks straight to the visitor wrapped inside the given adapter, bypassing that
 * adapter, while all other events still go through it.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class ReflectiveMethodAdapter extends MethodAdapter {

  private static final Field mvField;
  static {
    try {
      // Reads the field mv by reflection once; if it cannot be found or made accessible, class
      // initialization fails.
      Field f = MethodVisitor.class.getDeclaredField("mv");
      f.setAccessible(true);
      mvField = f;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private final MethodVisitor target;

  public ReflectiveMethodAdapter(MethodAdapter mw) {
    super(mw);
    try {
      // The visitor that the given adapter forwards to, read at construction.
      target = (MethodVisitor) mvField.get(mw);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    target.visitTryCatchBlock(start, end, handler, type);
  }

} // class ReflectiveMethodAdapter
