/*
 * Names, descriptors and INVOKESTATIC emitters for three void helpers on
 * ClassSetHolder.ENUM_FACADE_NAME: one takes a single class, and two take a class and a string
 * together with either another class or an int array.
 */
package com.talnolio.javarebel;

public class ClinitForwarding {
  public static final String afterClinitName = "afterClinit";
  public static final String afterClinitDesc = "(" + ClassSetHolder.CLASS_DESC + ")V";
  public static final String registerSwitchClassName = "registerSwitchClass";
  public static void emitAfterClinit(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ENUM_FACADE_NAME, afterClinitName, afterClinitDesc, false);
  }
  /**
   * Two classes, then a string, with a V result, so three stack values are consumed.
   */
  public static final String registerSwitchClassDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + ")V";
  public static final String updateSwitchMapName = "updateSwitchMap";
  public static void emitRegisterSwitchClass(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ENUM_FACADE_NAME, registerSwitchClassName, registerSwitchClassDesc, false);
  }
  public static final String updateSwitchMapDesc = "([I" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + ")V";
  public static void emitUpdateSwitchMap(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ENUM_FACADE_NAME, updateSwitchMapName, updateSwitchMapDesc, false);
  }
}
