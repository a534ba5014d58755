/*
 * Names, descriptors and emitters for boolean comparison helpers on
 * ClassSetHolder.IDENTITY_FACADE_NAME, each taking two values and returning Z. trueEquals here
 * shares its name with a helper in ArrayForwarding, but it has a different owner and takes two
 * OBJECT_DESC values rather than two arrays, so the owner and descriptor, not the name, select the
 * method.
 */
package com.talnolio.javarebel;

public class ObjectComparisonForwarding {

  public static final String ifAcmpName = "ifAcmp";
  /**
   * The Z result arrives as an int 0 or 1, so code branching on it needs ifeq or ifne rather than
   * an if_acmp form, which compares two references.
   */
  public static final String ifAcmpDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.OBJECT_DESC + ")Z";
  public static final String trueEqualsName = "trueEquals";

  public static void emitIfAcmp(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.IDENTITY_FACADE_NAME, ifAcmpName, ifAcmpDesc, false);
  }

  public static final String trueEqualsDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.OBJECT_DESC + ")Z";
  public static final String ifAcmpInternalName = "ifAcmpInternal";

  public static void emitTrueEquals(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.IDENTITY_FACADE_NAME, trueEqualsName, trueEqualsDesc, false);
  }

  public static final String ifAcmpInternalDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.OBJECT_DESC + ")Z";
  public static final String compareObjectName = "compareObject";

  public static void emitIfAcmpInternal(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.IDENTITY_FACADE_NAME, ifAcmpInternalName, ifAcmpInternalDesc, false);
  }

  /**
   * Narrower than ifAcmpDesc: both arguments must be VERSIONED_BASE_DESC values.
   */
  public static final String compareObjectDesc = "(" + ClassSetHolder.VERSIONED_BASE_DESC + "" + ClassSetHolder.VERSIONED_BASE_DESC + ")Z";
  public static final String compareClassName = "compareClass";

  public static void emitCompareObject(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.IDENTITY_FACADE_NAME, compareObjectName, compareObjectDesc, false);
  }

  /**
   * Takes two CLASS_DESC values, whereas ifAcmp, trueEquals and ifAcmpInternal accept any
   * OBJECT_DESC pair.
   */
  public static final String compareClassDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.CLASS_DESC + ")Z";

  public static void emitCompareClass(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.IDENTITY_FACADE_NAME, compareClassName, compareClassDesc, false);
  }
}
