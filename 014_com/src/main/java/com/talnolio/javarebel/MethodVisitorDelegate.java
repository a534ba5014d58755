/*
 * Forwards calls through a MethodAdapter, except visitTryCatchBlock, which goes straight to the
 * adapter's inner visitor. That inner visitor is read by reflection from MethodVisitor's field mv.
 * If that field cannot be found or opened, class initialization fails with a RuntimeException.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class MethodVisitorDelegate extends DelegatingMethodVisitor {
  private final MethodVisitor delegate;
  private static final Field mvField;

  static {
    try {
      Field field = MethodVisitor.class.getDeclaredField("mv");
      field.setAccessible(true);
      mvField = field;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public MethodVisitorDelegate(MethodAdapter mv) {
    super(mv);
    try {
      delegate = (MethodVisitor) mvField.get(mv);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    delegate.visitTryCatchBlock(start, end, handler, type);
  }
}
