package com.talnolio.javarebel;

/**
 * Emitters for comparison helpers on OBJECT_COMPARISON_OWNER. Each helper pops two values and
 * pushes a Z result as an int, which a following conditional jump can test.
 */
public class ObjectComparisonForwarding {

  public static final String ifAcmpName = "ifAcmp";
  public static final String ifAcmpDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.OBJECT_DESC + ")Z";
  /**
   * Same name as ArrayForwarding.trueEqualsName, but this descriptor takes two plain objects, not
   * two arrays. The JVM resolves a call by owner, name and descriptor together.
   */
  public static final String trueEqualsName = "trueEquals";

  public static void emitIfAcmp(MethodVisitor ce) {
    ce.visitMethodInsn(184, ClassSetHolder.OBJECT_COMPARISON_OWNER, ifAcmpName, ifAcmpDesc, false);
  }

  public static final String trueEqualsDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.OBJECT_DESC + ")Z";
  public static final String ifAcmpInternalName = "ifAcmpInternal";

  public static void emitTrueEquals(MethodVisitor ce) {
    ce.visitMethodInsn(184, ClassSetHolder.OBJECT_COMPARISON_OWNER, trueEqualsName, trueEqualsDesc, false);
  }

  public static final String ifAcmpInternalDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.OBJECT_DESC + ")Z";
  public static final String compareObjectName = "compareObject";

  public static void emitIfAcmpInternal(MethodVisitor ce) {
    ce.visitMethodInsn(184, ClassSetHolder.OBJECT_COMPARISON_OWNER, ifAcmpInternalName, ifAcmpInternalDesc, false);
  }

  /**
   * Takes two VERSION_DESC values, not OBJECT_DESC, so the stack values must already have that
   * type to pass verification.
   */
  public static final String compareObjectDesc = "(" + ClassSetHolder.VERSION_DESC + "" + ClassSetHolder.VERSION_DESC + ")Z";
  public static final String compareClassName = "compareClass";

  public static void emitCompareObject(MethodVisitor ce) {
    ce.visitMethodInsn(184, ClassSetHolder.OBJECT_COMPARISON_OWNER, compareObjectName, compareObjectDesc, false);
  }

  public static final String compareClassDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.CLASS_DESC + ")Z";

  public static void emitCompareClass(MethodVisitor ce) {
    ce.visitMethodInsn(184, ClassSetHolder.OBJECT_COMPARISON_OWNER, compareClassName, compareClassDesc, false);
  }
}
