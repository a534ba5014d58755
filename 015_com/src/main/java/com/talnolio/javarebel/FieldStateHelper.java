/*
 * Holds the names and JVM descriptors of static methods on KnownNames.FIELD_STATE_HELPER_INTERNAL,
 * each with an emitter that writes an invokestatic (opcode 184) of it into a MethodVisitor.
 * Callers load the arguments in descriptor order before calling an emitter. The emitted call
 * consumes them and leaves its return value, if any, on the stack. Four descriptors combine a
 * versioned object, a Class and an int. Four others pass or return a boolean array ([Z), which
 * links hasAnyState, hasAllState, initStateArray and reflectiveSetClearState.
 */
package com.talnolio.javarebel;

/**
 * Emits static calls to the field state helper methods.
 *
 */
public class FieldStateHelper {

  public static final String fieldReadFallbackName = "fieldReadFallback";
  /**
   * Parameter order is versioned object, Class, int, Class, and the result comes back as an
   * OBJECT_DESC value.
   */
  public static final String fieldReadFallbackDesc =
    "(" +
    KnownNames.VERSIONED_OBJECT_DESC +
    KnownNames.CLASS_DESC +
    "I" +
    KnownNames.CLASS_DESC +
    ")" +
    KnownNames.OBJECT_DESC;
  
  public static void emitFieldReadFallback(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.FIELD_STATE_HELPER_INTERNAL, fieldReadFallbackName, fieldReadFallbackDesc, false);
  }
  
  public static final String instanceFieldPutName = "instanceFieldPut";
  /**
   * Five arguments with the Object value on top, and a void (V) return, so nothing is left on the
   * stack. Since the last parameter is OBJECT_DESC, a primitive must be boxed before the call.
   */
  public static final String instanceFieldPutDesc =
    "(" +
    KnownNames.VERSIONED_OBJECT_DESC +
    KnownNames.STRING_DESC +
    KnownNames.CLASS_DESC +
    "I" +
    KnownNames.OBJECT_DESC +
    ")V";

  public static void emitInstanceFieldPut(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.FIELD_STATE_HELPER_INTERNAL, instanceFieldPutName, instanceFieldPutDesc, false);
  }
  
  public static final String isFieldInitNeededName = "isFieldInitNeeded";
  /**
   * The order differs from fieldReadFallbackDesc: the Class comes first and the versioned object
   * second, so the pushes must follow this descriptor.
   */
  public static final String isFieldInitNeededDesc =
    "(" +
    KnownNames.CLASS_DESC +
    KnownNames.VERSIONED_OBJECT_DESC +
    KnownNames.STRING_DESC +
    "I" +
    KnownNames.CLASS_DESC +
    ")Z";
  
  public static void emitIsFieldInitNeeded(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.FIELD_STATE_HELPER_INTERNAL, isFieldInitNeededName, isFieldInitNeededDesc, false);
  }
  
  public static final String hasAnyStateName = "hasAnyState";
  /**
   * One boolean array in, one boolean (as int 0 or 1) out. hasAllStateDesc has the identical
   * shape, so only the method name tells the two calls apart.
   */
  public static final String hasAnyStateDesc = "([Z)Z";
  
  public static void emitHasAnyState(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.FIELD_STATE_HELPER_INTERNAL, hasAnyStateName, hasAnyStateDesc, false);
  }
  
  public static final String hasAllStateName = "hasAllState";
  public static final String hasAllStateDesc = "([Z)Z";
  
  public static void emitHasAllState(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.FIELD_STATE_HELPER_INTERNAL, hasAllStateName, hasAllStateDesc, false);
  }

  public static final String initStateArrayName = "initStateArray";
  /**
   * Pops an int and then, above it, a boolean, and pushes a boolean array. That result fits the [Z
   * parameter of hasAnyState, hasAllState or reflectiveSetClearState.
   */
  public static final String initStateArrayDesc = "(IZ)[Z";
  
  public static void emitInitStateArray(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.FIELD_STATE_HELPER_INTERNAL, initStateArrayName, initStateArrayDesc, false);
  }
  
  public static final String resetStateArraysName = "resetStateArrays";
  /**
   * A versioned object and a boolean in, nothing returned.
   */
  public static final String resetStateArraysDesc =
      "(" +
      KnownNames.VERSIONED_OBJECT_DESC +
      "Z)V";
  
  public static void emitResetStateArrays(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.FIELD_STATE_HELPER_INTERNAL, resetStateArraysName, resetStateArraysDesc, false);
  }
  
  public static final String forceStateMigrateName = "forceStateMigrate";
  /**
   * Plain OBJECT_DESC in and out with a boolean flag between, so a caller needing a narrower type
   * must cast the result.
   */
  public static final String forceStateMigrateDesc = 
      "(" +
      KnownNames.OBJECT_DESC +
      "Z)" +
      KnownNames.OBJECT_DESC;

  public static void emitForceStateMigrate(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.FIELD_STATE_HELPER_INTERNAL, forceStateMigrateName, forceStateMigrateDesc, false);
  }
  
  public static final String reflectiveSetClearStateName = "reflectiveSetClearState";
  /**
   * Six parameters: Class, versioned object, Object, int, boolean and boolean array, with the
   * array pushed last and on top. The six are replaced by one Object.
   */
  public static final String reflectiveSetClearStateDesc =
      "(" +
      KnownNames.CLASS_DESC +
      KnownNames.VERSIONED_OBJECT_DESC +
      KnownNames.OBJECT_DESC +
      "I" +
      "Z[Z)" +
      KnownNames.OBJECT_DESC;

  public static void emitReflectiveSetClearState(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.FIELD_STATE_HELPER_INTERNAL, reflectiveSetClearStateName, reflectiveSetClearStateDesc, false);
  }
}
