package com.talnolio.javarebel;

/**
 * Emits a call that converts method modifier flags into the reported result.
 *
 */
public class MethodModifiersHelper {

  public static final String getMethodModifiersName = "getMethodModifiers";
  /**
   * The int is the first parameter, so it must be on the stack beneath the Method; an int comes
   * back.
   */
  public static final String getMethodModifiersDesc = "(" +
      "I" +
      KnownNames.METHOD_DESC +
    ")" +
    "I";

  public static void emitGetMethodModifiers(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_MODIFIERS_INTERNAL,
          getMethodModifiersName,
          getMethodModifiersDesc, false);
  }
}
