/*
 * Wraps a MethodVisitorWrapper and sends try-catch block visits straight to the MethodVisitor held
 * in the wrapper's "mv" field, which is read by reflection; every other call uses the inherited
 * implementation.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class MethodVisitorDelegate extends mn {
  
  private static final Field mvField;

  private final MethodVisitor delegate;

  public MethodVisitorDelegate(MethodVisitorWrapper mv) {
    super(mv);
    try {
      this.delegate = (MethodVisitor) mvField.get(mv);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // passed straight to the visitor wrapped by the given method visitor
  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    delegate.visitTryCatchBlock(start, end, handler, type);
  }
  
  static {
    // Resolved once at class load; if the "mv" field cannot be found or made accessible, class
    // initialization fails with the wrapped exception.
    try {
      Class mnClass = Class.forName("com.talnolio.javarebel.mn");
      Field f = mnClass.getDeclaredField("mv");
      f.setAccessible(true);
      mvField = f;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
