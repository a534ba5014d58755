/*
 * Names, descriptors and INVOKESTATIC emitters for two void helpers, setField and setStaticField,
 * on ClassSetHolder.FINAL_FIELD_SETTER_NAME.
 */
package com.talnolio.javarebel;

public class FieldSetForwarding {

  public static final String setFieldName = "setField";
  /**
   * Two OBJECT_DESC values, a class and a string; setStaticFieldDesc drops one OBJECT_DESC
   * parameter, so the two calls differ by exactly one stack slot.
   */
  public static final String setFieldDesc = "(" + ClassSetHolder.OBJECT_DESC + ""
      + ClassSetHolder.OBJECT_DESC
      + "" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + ")V";
  public static final String setStaticFieldName = "setStaticField";

  public static void emitSetField(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FINAL_FIELD_SETTER_NAME, setFieldName, setFieldDesc, false);
  }

  public static final String setStaticFieldDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + ""
      + ClassSetHolder.STRING_DESC + ")V";

  public static void emitSetStaticField(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FINAL_FIELD_SETTER_NAME, setStaticFieldName, setStaticFieldDesc, false);
  }
}
