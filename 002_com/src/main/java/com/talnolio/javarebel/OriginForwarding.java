/*
 * Names, descriptors and INVOKESTATIC emitters for static helpers on
 * ClassSetHolder.VERSION_FACADE_NAME. Seven of them map one value to another of the same kind:
 * objects to objects, VERSIONED_BASE_DESC values to VERSIONED_BASE_DESC values, and classes to
 * classes. The other four take a value plus a CLASS_DESC and return an object or a class. The
 * one-argument calls therefore replace the top stack value in place, while the two-argument ones
 * need the class pushed after the value.
 */
package com.talnolio.javarebel;

public class OriginForwarding {
  public static final String getCurrentInstanceName = "getCurrentInstance";
  /**
   * getOriginOrClass and getOrigin reuse this exact object-to-object descriptor, so only the name
   * separates the three.
   */
  public static final String getCurrentInstanceDesc = "(" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String getCurrentVersionName = "getCurrentVersion";
  public static void emitGetCurrentInstance(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VERSION_FACADE_NAME, getCurrentInstanceName, getCurrentInstanceDesc, false);
  }
  /**
   * Both argument and result are VERSIONED_BASE_DESC, so the value on the stack must already have
   * that type; getCurrentVersionInternal shares this descriptor.
   */
  public static final String getCurrentVersionDesc = "(" + ClassSetHolder.VERSIONED_BASE_DESC + ")" + ClassSetHolder.VERSIONED_BASE_DESC + "";
  public static final String getCurrentVersionInternalName = "getCurrentVersionInternal";
  public static void emitGetCurrentVersion(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VERSION_FACADE_NAME, getCurrentVersionName, getCurrentVersionDesc, false);
  }
  public static final String getCurrentVersionInternalDesc = "(" + ClassSetHolder.VERSIONED_BASE_DESC + ")" + ClassSetHolder.VERSIONED_BASE_DESC + "";
  public static final String getOriginOrClassName = "getOriginOrClass";
  public static void emitGetCurrentVersionInternal(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VERSION_FACADE_NAME, getCurrentVersionInternalName, getCurrentVersionInternalDesc, false);
  }
  public static final String getOriginOrClassDesc = "(" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String getOriginName = "getOrigin";
  public static void emitGetOriginOrClass(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VERSION_FACADE_NAME, getOriginOrClassName, getOriginOrClassDesc, false);
  }
  public static final String getOriginDesc = "(" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String getCurrentClassName = "getCurrentClass";
  public static void emitGetOrigin(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VERSION_FACADE_NAME, getOriginName, getOriginDesc, false);
  }
  /**
   * Class in, class out; getOriginClassDesc below is identical.
   */
  public static final String getCurrentClassDesc = "(" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CLASS_DESC + "";
  public static final String getOriginClassName = "getOriginClass";
  public static void emitGetCurrentClass(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VERSION_FACADE_NAME, getCurrentClassName, getCurrentClassDesc, false);
  }
  public static final String getOriginClassDesc = "(" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CLASS_DESC + "";
  public static final String getFieldOriginName = "getFieldOrigin";
  public static void emitGetOriginClass(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VERSION_FACADE_NAME, getOriginClassName, getOriginClassDesc, false);
  }
  /**
   * A VERSIONED_BASE_DESC value pushed first, then a class; the result is a plain OBJECT_DESC
   * value, so code that needs a narrower type after the call needs a checkcast.
   */
  public static final String getFieldOriginDesc = "(" + ClassSetHolder.VERSIONED_BASE_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String getFieldOriginInternalName = "getFieldOriginInternal";
  public static void emitGetFieldOrigin(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VERSION_FACADE_NAME, getFieldOriginName, getFieldOriginDesc, false);
  }
  public static final String getFieldOriginInternalDesc = "(" + ClassSetHolder.VERSIONED_BASE_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String fixClassName = "fixClass";
  public static void emitGetFieldOriginInternal(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VERSION_FACADE_NAME, getFieldOriginInternalName, getFieldOriginInternalDesc, false);
  }
  /**
   * Any OBJECT_DESC value plus a class, returning a class; the Internal variant below keeps the
   * same descriptor.
   */
  public static final String fixClassDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CLASS_DESC + "";
  public static final String fixClassInternalName = "fixClassInternal";
  public static void emitFixClass(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VERSION_FACADE_NAME, fixClassName, fixClassDesc, false);
  }
  public static final String fixClassInternalDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CLASS_DESC + "";
  public static void emitFixClassInternal(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VERSION_FACADE_NAME, fixClassInternalName, fixClassInternalDesc, false);
  }
}
