/*
 * Names, descriptors and emitters for static helpers on ClassSetHolder.MEMBER_FILTER_NAME. Five of
 * them take an array and return an array of the same element type (fields, methods, classes for
 * interfaces, annotations, constructors), so an emitted call can follow code that produced such an
 * array and leave one of the same type. The bridge-method helper is different: it takes a method
 * array plus an int and returns nothing.
 */
package com.talnolio.javarebel;

public class MemberFilterForwarding {
  public static final String filterFieldsName = "filterFields";
  /**
   * Trace: ([ FIELD_DESC ) [ FIELD_DESC is one field array in and one out, so the call leaves the
   * stack depth unchanged.
   */
  public static final String filterFieldsDesc = "([" + ClassSetHolder.FIELD_DESC + ")[" + ClassSetHolder.FIELD_DESC + "";
  public static final String filterMethodsName = "filterMethods";
  public static void emitFilterFields(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.MEMBER_FILTER_NAME, filterFieldsName, filterFieldsDesc, false);
  }
  public static final String filterMethodsDesc = "([" + ClassSetHolder.METHOD_DESC + ")[" + ClassSetHolder.METHOD_DESC + "";
  public static final String filterInterfacesName = "filterInterfaces";
  public static void emitFilterMethods(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.MEMBER_FILTER_NAME, filterMethodsName, filterMethodsDesc, false);
  }
  /**
   * Interfaces travel as a CLASS_DESC array rather than a dedicated type.
   */
  public static final String filterInterfacesDesc = "([" + ClassSetHolder.CLASS_DESC + ")[" + ClassSetHolder.CLASS_DESC + "";
  public static final String filterAnnotationsName = "filterAnnotations";
  public static void emitFilterInterfaces(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.MEMBER_FILTER_NAME, filterInterfacesName, filterInterfacesDesc, false);
  }
  public static final String filterAnnotationsDesc = "([" + ClassSetHolder.ANNOTATION_DESC + ")[" + ClassSetHolder.ANNOTATION_DESC + "";
  public static final String filterConstructorsName = "filterConstructors";
  public static void emitFilterAnnotations(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.MEMBER_FILTER_NAME, filterAnnotationsName, filterAnnotationsDesc, false);
  }
  public static final String filterConstructorsDesc = "([" + ClassSetHolder.CONSTRUCTOR_DESC + ")[" + ClassSetHolder.CONSTRUCTOR_DESC + "";
  public static final String fixBridgeMethodsName = "fixBridgeMethods";
  public static void emitFilterConstructors(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.MEMBER_FILTER_NAME, filterConstructorsName, filterConstructorsDesc, false);
  }
  /**
   * A method array and an int in, V out: unlike the filters it consumes the array without leaving
   * a replacement, so a caller that needs the array afterwards must keep its own reference, for
   * example with dup.
   */
  public static final String fixBridgeMethodsDesc = "([" + ClassSetHolder.METHOD_DESC + "I)V";
  public static void emitFixBridgeMethods(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.MEMBER_FILTER_NAME, fixBridgeMethodsName, fixBridgeMethodsDesc, false);
  }
}
