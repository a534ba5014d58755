package com.talnolio.javarebel;

import java.lang.reflect.Field;

class ReflectiveMethodVisitor extends MethodAdapter {

  static Class methodVisitorClass;

  private static final Field mvField;

  static {
    try {
      // The component type of MethodVisitor[] is MethodVisitor itself. A missing 'mv' field fails
      // class initialization.
      Class mvClass = (methodVisitorClass == null) ? (methodVisitorClass = new MethodVisitor[0].getClass().getComponentType()) : methodVisitorClass;
      Field field = mvClass.getDeclaredField("mv");
      field.setAccessible(true);
      mvField = field;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  private final MethodVisitor delegate;

  public ReflectiveMethodVisitor(CheckMethodAdapter mv) {
    super(mv);
    try {
      // Try-catch blocks go to this inner visitor unchecked; every other call still passes through
      // the check adapter.
      delegate = (MethodVisitor) mvField.get(mv);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // delegate directly to the wrapped visitor to avoid validation
    delegate.visitTryCatchBlock(start, end, handler, type);
  }
  
}
