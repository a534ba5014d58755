/*
 * Names eleven static helpers on ClassSetHolder.FIELD_STATE_ACCESS_NAME with their JVM
 * descriptors, and appends invokestatic calls to them into generated code. Four descriptors mix a
 * VERSIONED_BASE_DESC value, classes, an int and sometimes an Object. Five take a BIT_FLAGS_DESC
 * value, four of them with an int as well. initStatePresent builds such a flags value, and
 * forceStateMigrate maps an Object and a boolean to an Object. Callers push arguments in
 * descriptor order before emitting, and the result, if any, replaces them on the stack.
 */
package com.talnolio.javarebel;

// Emits invokestatic (opcode 184) calls to the instance field state helpers.
public class FieldStateEmitter {

  public static final String fieldReadFallbackMethod = "fieldReadFallback";

  /**
   * The argument order is versioned object, class, int, class. The Object result needs a checkcast
   * or unboxing before the generated code can use it as anything narrower than Object.
   */
  public static final String fieldReadFallbackDescriptor = "(" + ClassSetHolder.VERSIONED_BASE_DESC + "" + ClassSetHolder.CLASS_DESC + "I" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitFieldReadFallback(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_STATE_ACCESS_NAME, fieldReadFallbackMethod, fieldReadFallbackDescriptor, false);
  }

  public static final String instanceFieldPutMethod = "instanceFieldPut";

  /**
   * The first three arguments match fieldReadFallback, but the fourth is the Object to store, so
   * primitive values must be boxed first. The boolean result must be branched on or popped.
   */
  public static final String instanceFieldPutDescriptor = "(" + ClassSetHolder.VERSIONED_BASE_DESC + "" + ClassSetHolder.CLASS_DESC + "I" + ClassSetHolder.OBJECT_DESC + ")Z";

  public static void emitInstanceFieldPut(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_STATE_ACCESS_NAME, instanceFieldPutMethod, instanceFieldPutDescriptor, false);
  }

  public static final String isFieldInitNeededMethod = "isFieldInitNeeded";

  /**
   * Unlike the two helpers above, the class comes first and the versioned object second. The
   * generated code must push them in that reversed order here.
   */
  public static final String isFieldInitNeededDescriptor = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.VERSIONED_BASE_DESC + "I" + ClassSetHolder.CLASS_DESC + ")Z";

  public static void emitIsFieldInitNeeded(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_STATE_ACCESS_NAME, isFieldInitNeededMethod, isFieldInitNeededDescriptor, false);
  }

  public static final String hasAnyStateMethod = "hasAnyState";

  /**
   * hasAnyState takes only the flags value. hasAllState, hasState, clearState and setStatePresent
   * also take an int, which is pushed after the flags.
   */
  public static final String hasAnyStateDescriptor = "(" + ClassSetHolder.BIT_FLAGS_DESC + ")Z";

  public static void emitHasAnyState(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_STATE_ACCESS_NAME, hasAnyStateMethod, hasAnyStateDescriptor, false);
  }

  public static final String hasAllStateMethod = "hasAllState";

  /**
   * hasAllState and hasState share this descriptor, so only the name passed to visitMethodInsn
   * distinguishes the two calls.
   */
  public static final String hasAllStateDescriptor = "(" + ClassSetHolder.BIT_FLAGS_DESC + "I)Z";

  public static void emitHasAllState(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_STATE_ACCESS_NAME, hasAllStateMethod, hasAllStateDescriptor, false);
  }

  public static final String hasStateMethod = "hasState";

  public static final String hasStateDescriptor = "(" + ClassSetHolder.BIT_FLAGS_DESC + "I)Z";

  public static void emitHasState(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_STATE_ACCESS_NAME, hasStateMethod, hasStateDescriptor, false);
  }

  public static final String clearStateMethod = "clearState";

  /**
   * clearState and setStatePresent return void (V), so nothing is left on the stack after them,
   * unlike the three queries that return Z.
   */
  public static final String clearStateDescriptor = "(" + ClassSetHolder.BIT_FLAGS_DESC + "I)V";

  public static void emitClearState(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_STATE_ACCESS_NAME, clearStateMethod, clearStateDescriptor, false);
  }

  public static final String setStatePresentMethod = "setStatePresent";

  public static final String setStatePresentDescriptor = "(" + ClassSetHolder.BIT_FLAGS_DESC + "I)V";

  public static void emitSetStatePresent(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_STATE_ACCESS_NAME, setStatePresentMethod, setStatePresentDescriptor, false);
  }

  public static final String initStatePresentMethod = "initStatePresent";

  /**
   * initStatePresent takes an int and then a boolean, and returns a value of the BIT_FLAGS_DESC
   * type that the other flag helpers accept as their first argument.
   */
  public static final String initStatePresentDescriptor = "(IZ)" + ClassSetHolder.BIT_FLAGS_DESC + "";

  public static void emitInitStatePresent(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_STATE_ACCESS_NAME, initStatePresentMethod, initStatePresentDescriptor, false);
  }

  public static final String forceStateMigrateMethod = "forceStateMigrate";

  /**
   * Takes an Object and a boolean and returns an Object, so the result normally needs a checkcast
   * before it can be used as a specific type.
   */
  public static final String forceStateMigrateDescriptor = "(" + ClassSetHolder.OBJECT_DESC + "Z)" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitForceStateMigrate(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_STATE_ACCESS_NAME, forceStateMigrateMethod, forceStateMigrateDescriptor, false);
  }

  public static final String reflectiveSetClearStateMethod = "reflectiveSetClearState";

  /**
   * This is the longest descriptor here: class, versioned object, Object, int, boolean, flags
   * value, returning Object. Six values must be on the stack, pushed in exactly this order.
   */
  public static final String reflectiveSetClearStateDescriptor = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.VERSIONED_BASE_DESC + "" + ClassSetHolder.OBJECT_DESC + "IZ" + ClassSetHolder.BIT_FLAGS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitReflectiveSetClearState(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_STATE_ACCESS_NAME, reflectiveSetClearStateMethod, reflectiveSetClearStateDescriptor, false);
  }
}
