package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * Sends try/catch entries to the emitter stored in the wrapped writer's private mv field, skipping
 * the writer itself.
 */
class ReflectiveMethodAdapter extends CodeAdapter {

  private static final Field mvField;
  static {
    // If the field cannot be found, class initialisation fails and the adapter cannot be used at
    // all.
    try {
      Field f = CodeEmitter.class.getDeclaredField("mv");
      f.setAccessible(true);
      mvField = f;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private final CodeEmitter target;

  public ReflectiveMethodAdapter(MethodWriter mw) {
    super(mw);
    try {
      target = (CodeEmitter) mvField.get(mw);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void visitTryCatch(Label start, Label end, Label handler, String type) {
    target.visitTryCatchBlock(start, end, handler, type);
  }

} // class ReflectiveMethodAdapter
