/*
 * Emits invokestatic calls (opcode 184) to three static helpers on the class named by
 * KnownNames.INTERFACE_FIELD_INITIALIZER_INTERNAL, together with their method names and
 * descriptors built from KnownNames type descriptors. A caller must push the arguments in
 * descriptor order before calling an emit method.
 */
package com.talnolio.javarebel;

/**
 * Emits static calls to the final field helpers
 * {@code isInterfaceFieldInitNeeded}, {@code putFinalFieldFromOrigin} and
 * {@code getFinalFieldFromOrigin}.
 */
public class FinalFieldHooks {
  // 184 is the invokestatic opcode
  public static final String IS_INTERFACE_INIT_NAME = "isInterfaceFieldInitNeeded";
  /**
   * Built as "(" + class descriptor + two string descriptors + ")Z", a method taking a Class and
   * two Strings and returning a JVM boolean.
   */
  public static final String IS_INTERFACE_INIT_DESC = new StringBuilder()
  .append('(').append(KnownNames.CLASS_DESC)
              .append(KnownNames.STRING_DESC)
              .append(KnownNames.STRING_DESC)
              .append(")Z").toString();

  public static void emitIsInterfaceFieldInitNeeded(MethodVisitor mv) {
    // The final false tells the visitor the owner is a class, not an interface; the three
    // arguments must already be on the stack.
    mv.visitMethodInsn(184, KnownNames.INTERFACE_FIELD_INITIALIZER_INTERNAL, IS_INTERFACE_INIT_NAME, IS_INTERFACE_INIT_DESC, false);
  }

  public static final String PUT_FINAL_FIELD_NAME = "putFinalFieldFromOrigin";
  public static final String PUT_FINAL_FIELD_DESC = new StringBuilder()
  .append('(').append(KnownNames.OBJECT_DESC)
              .append(KnownNames.CLASS_DESC)
              .append(KnownNames.STRING_DESC)
              .append(")V").toString();

  public static void emitPutFinalFieldFromOrigin(MethodVisitor mv) {
    mv.visitMethodInsn(184, KnownNames.INTERFACE_FIELD_INITIALIZER_INTERNAL, PUT_FINAL_FIELD_NAME, PUT_FINAL_FIELD_DESC, false);
  }

  public static final String GET_FINAL_FIELD_NAME = "getFinalFieldFromOrigin";
  /**
   * Takes a Class and a String and returns an Object reference, so the caller must consume or cast
   * the result.
   */
  public static final String GET_FINAL_FIELD_DESC = new StringBuilder()
  .append('(').append(KnownNames.CLASS_DESC)
              .append(KnownNames.STRING_DESC)
              .append(")").append(KnownNames.OBJECT_DESC).toString();

  public static void emitGetFinalFieldFromOrigin(MethodVisitor mv) {
    mv.visitMethodInsn(184, KnownNames.INTERFACE_FIELD_INITIALIZER_INTERNAL, GET_FINAL_FIELD_NAME, GET_FINAL_FIELD_DESC, false);
  }
}
