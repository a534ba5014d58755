/*
 * Holds names and descriptors for static conversion and check helpers on
 * ClassSetHolder.VALUE_CONVERTER_NAME, each paired with an emitter that writes an INVOKESTATIC to
 * that owner. Every emitter relies on the caller having pushed the arguments in descriptor order
 * beforehand.
 */
package com.talnolio.javarebel;

public class CastForwarding {
  public static final String convertForCastName = "convertForCast";
  /**
   * An object value, then a class, returning an OBJECT_DESC value; the convertForCastInternal,
   * convertForInstanceOf, convertForInstanceOfInternal and convertArgument descriptors are
   * identical, so only the name tells these five calls apart.
   */
  public static final String convertForCastDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String convertForCastInternalName = "convertForCastInternal";
  public static void emitConvertForCast(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VALUE_CONVERTER_NAME, convertForCastName, convertForCastDesc, false);
  }
  public static final String convertForCastInternalDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String convertForInstanceOfName = "convertForInstanceOf";
  public static void emitConvertForCastInternal(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VALUE_CONVERTER_NAME, convertForCastInternalName, convertForCastInternalDesc, false);
  }
  public static final String convertForInstanceOfDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String convertForInstanceOfInternalName = "convertForInstanceOfInternal";
  public static void emitConvertForInstanceOf(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VALUE_CONVERTER_NAME, convertForInstanceOfName, convertForInstanceOfDesc, false);
  }
  public static final String convertForInstanceOfInternalDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String convertArgumentName = "convertArgument";
  public static void emitConvertForInstanceOfInternal(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VALUE_CONVERTER_NAME, convertForInstanceOfInternalName, convertForInstanceOfInternalDesc, false);
  }
  public static final String convertArgumentDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String convertClassName = "convertClass";
  public static void emitConvertArgument(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VALUE_CONVERTER_NAME, convertArgumentName, convertArgumentDesc, false);
  }
  /**
   * The only descriptor here whose parameters are both CLASS_DESC: two classes in, one class out.
   */
  public static final String convertClassDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CLASS_DESC + "";
  public static final String checkClassCastExceptionName = "checkClassCastException";
  public static void emitConvertClass(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VALUE_CONVERTER_NAME, convertClassName, convertClassDesc, false);
  }
  /**
   * Class first, then object, with a void return: the reverse of convertForCastDesc's order, so
   * callers must push the class before the value.
   */
  public static final String checkClassCastExceptionDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.OBJECT_DESC + ")V";
  public static void emitCheckClassCastException(MethodVisitor ce) {
    // Since the descriptor returns V, both arguments are consumed and nothing is left on the
    // stack.
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VALUE_CONVERTER_NAME, checkClassCastExceptionName, checkClassCastExceptionDesc, false);
  }
}
