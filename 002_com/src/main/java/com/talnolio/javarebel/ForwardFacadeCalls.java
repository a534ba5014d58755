/*
 * Supplies names, descriptors and emitters for static calls into one facade class whose internal
 * name is written as a literal in each emitter rather than taken from ClassSetHolder, so moving
 * that class means editing every emitter. The descriptors fall into groups: doForward; the
 * invokeWith* helpers, most of which take a class, an int and a VERSIONED_BASE_DESC value followed
 * by zero to three objects or an object array; constructor helpers keyed by CLASS_META_DESC that
 * return nothing; and the constructorNewInstance and methodInvoke helpers built on reflective
 * types. Each emitter writes one INVOKESTATIC and relies on the caller having pushed the arguments
 * in descriptor order.
 */
package com.talnolio.javarebel;

public class ForwardFacadeCalls {
  public static final String doForwardName = "doForward";
  /**
   * A class and a VERSIONED_BASE_DESC value in, a VERSIONED_BASE_DESC value out.
   */
  public static final String doForwardDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.VERSIONED_BASE_DESC + ")" + ClassSetHolder.VERSIONED_BASE_DESC + "";
  public static final String invokeWithNoParamsName = "invokeWithNoParams";
  public static void emitDoForward(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", doForwardName, doForwardDesc, false);
  }
  /**
   * Class, int and VERSIONED_BASE_DESC, returning an object; the OneParam, TwoParam and ThreeParam
   * descriptors below append one, two and three OBJECT_DESC parameters to this same prefix.
   */
  public static final String invokeWithNoParamsDesc = "(" + ClassSetHolder.CLASS_DESC + "I" + ClassSetHolder.VERSIONED_BASE_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String invokeWithOneParamName = "invokeWithOneParam";
  public static void emitInvokeWithNoParams(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", invokeWithNoParamsName, invokeWithNoParamsDesc, false);
  }
  public static final String invokeWithOneParamDesc = "(" + ClassSetHolder.CLASS_DESC + "I" + ClassSetHolder.VERSIONED_BASE_DESC + "" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String invokeWithTwoParamName = "invokeWithTwoParam";
  public static void emitInvokeWithOneParam(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", invokeWithOneParamName, invokeWithOneParamDesc, false);
  }
  public static final String invokeWithTwoParamDesc = "(" + ClassSetHolder.CLASS_DESC + "I" + ClassSetHolder.VERSIONED_BASE_DESC + "" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String invokeWithThreeParamName = "invokeWithThreeParam";
  public static void emitInvokeWithTwoParam(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", invokeWithTwoParamName, invokeWithTwoParamDesc, false);
  }
  public static final String invokeWithThreeParamDesc = "(" + ClassSetHolder.CLASS_DESC + "I" + ClassSetHolder.VERSIONED_BASE_DESC + "" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String invokeWithParams2Name = "invokeWithParams2";
  public static void emitInvokeWithThreeParam(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", invokeWithThreeParamName, invokeWithThreeParamDesc, false);
  }
  /**
   * Swaps the separate OBJECT_DESC parameters for one object array after the same class, int and
   * VERSIONED_BASE_DESC prefix, so the caller must have built and pushed the array.
   */
  public static final String invokeWithParams2Desc = "(" + ClassSetHolder.CLASS_DESC + "I" + ClassSetHolder.VERSIONED_BASE_DESC + "[" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String invokeWithParamsName = "invokeWithParams";
  public static void emitInvokeWithParams2(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", invokeWithParams2Name, invokeWithParams2Desc, false);
  }
  /**
   * Unlike invokeWithParams2Desc there is no int: the class is followed by two strings, then the
   * VERSIONED_BASE_DESC value and the object array, five stack values in all.
   */
  public static final String invokeWithParamsDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.VERSIONED_BASE_DESC + "[" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String invokeNewConstructorNoParamsName = "invokeNewConstructorNoParams";
  public static void emitInvokeWithParams(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", invokeWithParamsName, invokeWithParamsDesc, false);
  }
  /**
   * Starts with CLASS_META_DESC instead of CLASS_DESC and returns V, so nothing is left on the
   * stack; the OneParam and array variants extend this prefix in the same way as the invokeWith*
   * group.
   */
  public static final String invokeNewConstructorNoParamsDesc = "(" + ClassSetHolder.CLASS_META_DESC + "I" + ClassSetHolder.VERSIONED_BASE_DESC + ")V";
  public static final String invokeNewConstructorOneParamName = "invokeNewConstructorOneParam";
  public static void emitInvokeNewConstructorNoParams(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", invokeNewConstructorNoParamsName, invokeNewConstructorNoParamsDesc, false);
  }
  public static final String invokeNewConstructorOneParamDesc = "(" + ClassSetHolder.CLASS_META_DESC + "I" + ClassSetHolder.VERSIONED_BASE_DESC + "" + ClassSetHolder.OBJECT_DESC + ")V";
  public static final String invokeNewConstructorName = "invokeNewConstructor";
  public static void emitInvokeNewConstructorOneParam(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", invokeNewConstructorOneParamName, invokeNewConstructorOneParamDesc, false);
  }
  public static final String invokeNewConstructorDesc = "(" + ClassSetHolder.CLASS_META_DESC + "I" + ClassSetHolder.VERSIONED_BASE_DESC + "[" + ClassSetHolder.OBJECT_DESC + ")V";
  public static final String constructorNewInstanceName = "constructorNewInstance";
  public static void emitInvokeNewConstructor(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", invokeNewConstructorName, invokeNewConstructorDesc, false);
  }
  /**
   * Stack: METHOD_HOLDER_DESC, object array, CONSTRUCTOR_DESC -> object.
   */
  public static final String constructorNewInstanceDesc = "(" + ClassSetHolder.INSTANTIATOR_DESC + "[" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CONSTRUCTOR_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String methodInvokeName = "methodInvoke";
  public static void emitConstructorNewInstance(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", constructorNewInstanceName, constructorNewInstanceDesc, false);
  }
  /**
   * A METHOD_ACCESSOR2_DESC value, a target object, an argument array and a METHOD_DESC value,
   * returning an object.
   */
  public static final String methodInvokeDesc = "(" + ClassSetHolder.METHOD_ACCESSOR2_DESC + "" + ClassSetHolder.OBJECT_DESC + "[" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.METHOD_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String methodInvoke18Name = "methodInvoke18";
  public static void emitMethodInvoke(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", methodInvokeName, methodInvokeDesc, false);
  }
  /**
   * Same as methodInvokeDesc with one CLASS_DESC inserted before METHOD_DESC, so callers of
   * methodInvoke18 must push five values instead of four.
   */
  public static final String methodInvoke18Desc = "(" + ClassSetHolder.METHOD_ACCESSOR2_DESC + "" + ClassSetHolder.OBJECT_DESC + "[" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.METHOD_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static void emitMethodInvoke18(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", methodInvoke18Name, methodInvoke18Desc, false);
  }
}
