/*
 * Pairs nineteen static helpers on ClassSetHolder.REFLECTION_OWNER with their names and JVM
 * descriptors, and appends invokestatic calls to them into generated code. By descriptor they fall
 * into groups: four convertArgs variants returning a CONVERTED_ARGS_DESC value, and five
 * getCurrent helpers whose result has the type of their first argument. There is also a
 * no-argument getFullSet, a set of reflect-prefixed calls built from classes, names and Object
 * arrays, and two single helpers. Every variant ending in Exact takes one extra class, pushed
 * last.
 */
package com.talnolio.javarebel;

// Emits invokestatic (opcode 184) calls to the reflection helpers.
public class ReflectionEmitter {

  public static final String convertArgsAndNameExactMethod = "convertArgsAndNameExact";

  /**
   * Takes a class, a String name and a class array, then the extra class, and returns a
   * CONVERTED_ARGS_DESC value. A stack holding a class, a name and a class array, as prepared for
   * a Class.getMethod call, already matches the first three parameters.
   */
  public static final String convertArgsAndNameExactDescriptor = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "[" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CONVERTED_ARGS_DESC + "";

  public static void emitConvertArgsAndNameExact(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, convertArgsAndNameExactMethod, convertArgsAndNameExactDescriptor, false);
  }

  public static final String convertArgsAndNameMethod = "convertArgsAndName";

  /**
   * Same as the Exact form without the trailing class, so three values are consumed.
   */
  public static final String convertArgsAndNameDescriptor = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "[" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CONVERTED_ARGS_DESC + "";

  public static void emitConvertArgsAndName(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, convertArgsAndNameMethod, convertArgsAndNameDescriptor, false);
  }

  public static final String convertArgsExactMethod = "convertArgsExact";

  /**
   * convertArgsExact drops the String name: a class, a class array and then the extra class.
   */
  public static final String convertArgsExactDescriptor = "(" + ClassSetHolder.CLASS_DESC + "[" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CONVERTED_ARGS_DESC + "";

  public static void emitConvertArgsExact(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, convertArgsExactMethod, convertArgsExactDescriptor, false);
  }

  public static final String convertArgsMethod = "convertArgs";

  /**
   * convertArgs takes only a class and a class array, the fewest arguments of the four variants.
   */
  public static final String convertArgsDescriptor = "(" + ClassSetHolder.CLASS_DESC + "[" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CONVERTED_ARGS_DESC + "";

  public static void emitConvertArgs(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, convertArgsMethod, convertArgsDescriptor, false);
  }

  public static final String getCurrentClassMethod = "getCurrentClass";

  /**
   * Takes one class and returns one class, so it can replace a class reference on the stack
   * without changing the stack depth.
   */
  public static final String getCurrentClassDescriptor = "(" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CLASS_DESC + "";

  public static void emitGetCurrentClass(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, getCurrentClassMethod, getCurrentClassDescriptor, false);
  }

  public static final String getCurrentClassExactMethod = "getCurrentClassExact";

  /**
   * getCurrentClass with the calling class as a second argument.
   */
  public static final String getCurrentClassExactDescriptor = "(" + ClassSetHolder.CLASS_DESC + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CLASS_DESC;

  /**
   * The net stack effect is one fewer value: two classes go in and one class comes out.
   */
  public static void emitGetCurrentClassExact(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, getCurrentClassExactMethod, getCurrentClassExactDescriptor, false);
  }

  public static final String getCurrentAnnotatedElementMethod = "getCurrentAnnotatedElement";

  /**
   * getCurrentAnnotatedElement, getCurrentMember and getCurrentGenericDeclaration each return the
   * same descriptor type they take, so the value on top of the stack keeps its static type.
   */
  public static final String getCurrentAnnotatedElementDescriptor = "(" + ClassSetHolder.ANNOTATED_ELEMENT_DESC + ")" + ClassSetHolder.ANNOTATED_ELEMENT_DESC + "";

  public static void emitGetCurrentAnnotatedElement(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, getCurrentAnnotatedElementMethod, getCurrentAnnotatedElementDescriptor, false);
  }

  public static final String getCurrentMemberMethod = "getCurrentMember";

  public static final String getCurrentMemberDescriptor = "(" + ClassSetHolder.MEMBER_DESC + ")" + ClassSetHolder.MEMBER_DESC + "";

  public static void emitGetCurrentMember(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, getCurrentMemberMethod, getCurrentMemberDescriptor, false);
  }

  public static final String getCurrentGenericDeclarationMethod = "getCurrentGenericDeclaration";

  public static final String getCurrentGenericDeclarationDescriptor = "(" + ClassSetHolder.GENERIC_DECLARATION_DESC + ")" + ClassSetHolder.GENERIC_DECLARATION_DESC + "";

  public static void emitGetCurrentGenericDeclaration(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, getCurrentGenericDeclarationMethod, getCurrentGenericDeclarationDescriptor, false);
  }

  public static final String getFullSetMethod = "getFullSet";

  /**
   * getFullSet takes no arguments and only pushes a FULL_SET_DESC value, so no stack setup is
   * needed before emitting it.
   */
  public static final String getFullSetDescriptor = "()" + ClassSetHolder.FULL_SET_DESC + "";

  public static void emitGetFullSet(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, getFullSetMethod, getFullSetDescriptor, false);
  }

  public static final String reflectNewInstanceMethod = "reflectNewInstance";

  /**
   * Takes a class, a class array and an Object array and returns an Object. Primitive arguments
   * must be boxed into the Object array, and the result needs a checkcast to be used as a narrower
   * type.
   */
  public static final String reflectNewInstanceDescriptor = "(" + ClassSetHolder.CLASS_DESC + "[" + ClassSetHolder.CLASS_DESC + "[" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitReflectNewInstance(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, reflectNewInstanceMethod, reflectNewInstanceDescriptor, false);
  }

  public static final String reflectInvokeSpecialMethod = "reflectInvokeSpecial";

  /**
   * reflectInvokeSpecial and reflectInvoke share this six-argument descriptor: class, String name,
   * class array, class, Object, Object array. The Object result must be cast, unboxed or popped,
   * even when the invoked target is void.
   */
  public static final String reflectInvokeSpecialDescriptor = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "[" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.OBJECT_DESC + "[" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitReflectInvokeSpecial(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, reflectInvokeSpecialMethod, reflectInvokeSpecialDescriptor, false);
  }

  public static final String reflectInvokeMethod = "reflectInvoke";

  public static final String reflectInvokeDescriptor = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "[" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.OBJECT_DESC + "[" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitReflectInvoke(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, reflectInvokeMethod, reflectInvokeDescriptor, false);
  }

  public static final String reflectPutStaticMethod = "reflectPutStatic";

  /**
   * The value to store comes first, so code replacing a putstatic can leave that value on the
   * stack and push the class, name and class above it. Primitive values must be boxed first.
   */
  public static final String reflectPutStaticDescriptor = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.CLASS_DESC + ")V";

  public static void emitReflectPutStatic(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, reflectPutStaticMethod, reflectPutStaticDescriptor, false);
  }

  public static final String reflectGetStaticMethod = "reflectGetStatic";

  /**
   * reflectGetStatic takes a class, a name and a class, and returns an Object that must be cast or
   * unboxed to the expected type.
   */
  public static final String reflectGetStaticDescriptor = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitReflectGetStatic(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, reflectGetStaticMethod, reflectGetStaticDescriptor, false);
  }

  public static final String reflectPutFieldMethod = "reflectPutField";

  /**
   * Two Object arguments come before the class, name and class, and nothing is returned. Primitive
   * values must be boxed to fit an Object slot.
   */
  public static final String reflectPutFieldDescriptor = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.CLASS_DESC + ")V";

  public static void emitReflectPutField(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, reflectPutFieldMethod, reflectPutFieldDescriptor, false);
  }

  public static final String reflectGetFieldMethod = "reflectGetField";

  /**
   * reflectGetField is reflectPutField with one Object argument fewer and an Object result instead
   * of void.
   */
  public static final String reflectGetFieldDescriptor = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitReflectGetField(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, reflectGetFieldMethod, reflectGetFieldDescriptor, false);
  }

  public static final String getTrueConstructorDescriptorMethod = "getTrueConstructorDescriptor";

  /**
   * Takes only a class array, so the call replaces that array on the stack with a String.
   */
  public static final String getTrueConstructorDescriptorDescriptor = "([" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.STRING_DESC + "";

  public static void emitGetTrueConstructorDescriptor(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, getTrueConstructorDescriptorMethod, getTrueConstructorDescriptorDescriptor, false);
  }

  public static final String isAssignableFromAndNotReplacedByBridgeMethod = "isAssignableFromAndNotReplacedByBridge";

  /**
   * Takes two METHOD_DESC-typed values and returns a boolean, which the generated code can consume
   * directly with an ifeq or ifne branch.
   */
  public static final String isAssignableFromAndNotReplacedByBridgeDescriptor = "(" + ClassSetHolder.METHOD_DESC + "" + ClassSetHolder.METHOD_DESC + ")Z";

  public static void emitIsAssignableFromAndNotReplacedByBridge(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_OWNER, isAssignableFromAndNotReplacedByBridgeMethod, isAssignableFromAndNotReplacedByBridgeDescriptor, false);
  }
}
