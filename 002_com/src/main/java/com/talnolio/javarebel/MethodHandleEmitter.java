/*
 * Keeps the name and JVM descriptor of sixteen static helpers on
 * ClassSetHolder.METHOD_HANDLE_FACADE_NAME and appends invokestatic calls to them. Apart from the
 * three pre-invoke and conversion helpers, each descriptor starts with a MethodHandles.Lookup. A
 * stack laid out for a virtual call on a Lookup, with the remaining parameters above it, therefore
 * has the same shape as the arguments these static calls consume. Each emit method adds only the
 * call, and the stack must be prepared beforehand.
 */
package com.talnolio.javarebel;

// Emits invokestatic (opcode 184) calls to the method handle helpers.
public class MethodHandleEmitter {

  // preInvoke
  public static final String preInvokeMethod = "preInvoke";

  /**
   * Takes a MethodHandle and then a MethodType and returns a MethodHandle, so the call consumes
   * the type pushed above the handle and replaces both with the helper's handle.
   */
  public static final String preInvokeDescriptor = "(Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;";

  public static final String preInvokeWithArgumentsMethod = "preInvokeWithArguments";

  /**
   * Takes a MethodHandle and an Object array and returns an Object array, so the handle is
   * consumed. Code that still needs the handle afterwards must duplicate it before the call.
   */
  public static final String preInvokeWithArgumentsDescriptor = "(Ljava/lang/invoke/MethodHandle;[" + ClassSetHolder.OBJECT_DESC + ")[" + ClassSetHolder.OBJECT_DESC + "";

  public static final String makeConvertingHandleMethod = "makeConvertingHandle";

  /**
   * makeConvertingHandle has the same descriptor as preInvoke, so either emit method fits a stack
   * holding a handle with a type above it. Only the target name differs.
   */
  public static final String makeConvertingHandleDescriptor = "(Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;";

  public static void emitPreInvoke(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, preInvokeMethod, preInvokeDescriptor, false);
  }

  public static void emitPreInvokeWithArguments(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, preInvokeWithArgumentsMethod, preInvokeWithArgumentsDescriptor, false);
  }

  public static void emitMakeConvertingHandle(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, makeConvertingHandleMethod, makeConvertingHandleDescriptor, false);
  }

  // findStatic
  public static final String findStaticMethod = "findStatic";

  /**
   * Lookup, class, String name, MethodType, returning a MethodHandle: four stack values are
   * consumed and one handle is pushed.
   */
  public static final String findStaticDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + "Ljava/lang/invoke/MethodType;" + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitFindStatic(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, findStaticMethod, findStaticDescriptor, false);
  }

  // findVirtual
  public static final String findVirtualMethod = "findVirtual";

  /**
   * This descriptor is identical to findStatic's, so only the name given to visitMethodInsn tells
   * the two calls apart.
   */
  public static final String findVirtualDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + "Ljava/lang/invoke/MethodType;" + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitFindVirtual(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, findVirtualMethod, findVirtualDescriptor, false);
  }

  // findConstructor
  public static final String findConstructorMethod = "findConstructor";

  /**
   * findConstructor has no String name, so it consumes three values: the Lookup, the class and the
   * MethodType.
   */
  public static final String findConstructorDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.CLASS_DESC + "" + "Ljava/lang/invoke/MethodType;" + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitFindConstructor(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, findConstructorMethod, findConstructorDescriptor, false);
  }

  // findSpecial
  public static final String findSpecialMethod = "findSpecial";

  /**
   * findSpecial adds a class after the MethodType. That class must be pushed last, for five
   * arguments in total.
   */
  public static final String findSpecialDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + "Ljava/lang/invoke/MethodType;" + "" + ClassSetHolder.CLASS_DESC + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitFindSpecial(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, findSpecialMethod, findSpecialDescriptor, false);
  }

  // findGetter, findSetter, findStaticGetter, findStaticSetter
  public static final String findGetterMethod = "findGetter";

  /**
   * The four field lookups below share this shape: Lookup, class, String name and then a second
   * class instead of a MethodType, returning a MethodHandle.
   */
  public static final String findGetterDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitFindGetter(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, findGetterMethod, findGetterDescriptor, false);
  }

  public static final String findSetterMethod = "findSetter";

  /**
   * Same descriptor as findGetter, and the getter and setter calls differ only in the name passed
   * to visitMethodInsn.
   */
  public static final String findSetterDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitFindSetter(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, findSetterMethod, findSetterDescriptor, false);
  }

  public static final String findStaticGetterMethod = "findStaticGetter";

  /**
   * The static getter uses the same four-value descriptor again, so emitting it on a stack
   * prepared for findGetter links without any change to the stack.
   */
  public static final String findStaticGetterDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitFindStaticGetter(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, findStaticGetterMethod, findStaticGetterDescriptor, false);
  }

  public static final String findStaticSetterMethod = "findStaticSetter";

  /**
   * Each field-lookup descriptor is built separately, so a change to one of the four shapes has to
   * be repeated in the others if they are to stay identical.
   */
  public static final String findStaticSetterDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitFindStaticSetter(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, findStaticSetterMethod, findStaticSetterDescriptor, false);
  }

  // unreflect, unreflectSpecial, unreflectConstructor, unreflectGetter, unreflectSetter
  public static final String unreflectMethod = "unreflect";

  /**
   * unreflect takes a Lookup and a METHOD_DESC-typed value, so only two stack values are consumed.
   */
  public static final String unreflectDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.METHOD_DESC + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitUnreflect(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, unreflectMethod, unreflectDescriptor, false);
  }

  public static final String unreflectSpecialMethod = "unreflectSpecial";

  /**
   * unreflectSpecial adds a class after the method value, and that class is pushed last.
   */
  public static final String unreflectSpecialDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.METHOD_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitUnreflectSpecial(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, unreflectSpecialMethod, unreflectSpecialDescriptor, false);
  }

  public static final String unreflectConstructorMethod = "unreflectConstructor";

  /**
   * unreflectConstructor's second parameter is built from CONSTRUCTOR_DESC rather than
   * METHOD_DESC, so a stack prepared for unreflect does not match this call.
   */
  public static final String unreflectConstructorDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.CONSTRUCTOR_DESC + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitUnreflectConstructor(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, unreflectConstructorMethod, unreflectConstructorDescriptor, false);
  }

  public static final String unreflectGetterMethod = "unreflectGetter";

  /**
   * unreflectGetter and unreflectSetter share this descriptor, a Lookup followed by a
   * FIELD_DESC-typed value, and only the target name differs.
   */
  public static final String unreflectGetterDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.FIELD_DESC + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitUnreflectGetter(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, unreflectGetterMethod, unreflectGetterDescriptor, false);
  }

  public static final String unreflectSetterMethod = "unreflectSetter";

  public static final String unreflectSetterDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.FIELD_DESC + ")" + "Ljava/lang/invoke/MethodHandle;" + "";

  public static void emitUnreflectSetter(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_HANDLE_FACADE_NAME, unreflectSetterMethod, unreflectSetterDescriptor, false);
  }
}
