/*
 * Each emit method appends one static call to a hook on the owner named by fieldStateHelperName,
 * with the name and descriptor constants declared just above it. Arguments come off the operand
 * stack in descriptor order, the first pushed being the first listed, and any result is pushed
 * back. initStateArray returns a boolean array ([Z) and hasAnyState takes one, so the result of
 * the first fits the parameter of the second.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.classDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.fieldStateHelperName;
import static com.talnolio.javarebel.ClassNameConstants.objectDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.rebelTypeDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.stringDescriptor;

// Emits INVOKESTATIC (184) calls to the field state hooks.
public class FieldStateCalls {

    public static final String FIELD_READ_FALLBACK = "fieldReadFallback";
    /**
     * Four arguments: a rebelTypeDescriptor value, a class value, an int (I) and a second class
     * value; four stack entries are consumed and one object value is pushed.
     */
    public static final String FIELD_READ_FALLBACK_DESC = "(" + rebelTypeDescriptor + "" + classDescriptor + "I" + classDescriptor + ")" + objectDescriptor + "";
    public static void emitFieldReadFallback(MethodVisitor mg) {
        mg.visitMethodInsn(184, fieldStateHelperName, FIELD_READ_FALLBACK, FIELD_READ_FALLBACK_DESC, false);
    }

    public static final String INSTANCE_FIELD_PUT = "instanceFieldPut";
    /**
     * Five arguments in the order rebel type, string, class, int, object; with a V return the
     * stack drops by five entries.
     */
    public static final String INSTANCE_FIELD_PUT_DESC = "(" + rebelTypeDescriptor + "" + stringDescriptor + "" + classDescriptor + "I" + objectDescriptor + ")V";
    public static void emitInstanceFieldPut(MethodVisitor mg) {
        mg.visitMethodInsn(184, fieldStateHelperName, INSTANCE_FIELD_PUT, INSTANCE_FIELD_PUT_DESC, false);
    }

    public static final String IS_FIELD_INIT_NEEDED = "isFieldInitNeeded";
    public static final String IS_FIELD_INIT_NEEDED_DESC = "(" + classDescriptor + "" + rebelTypeDescriptor + "" + stringDescriptor + "I" + classDescriptor + ")Z";
    public static void emitIsFieldInitNeeded(MethodVisitor mg) {
        mg.visitMethodInsn(184, fieldStateHelperName, IS_FIELD_INIT_NEEDED, IS_FIELD_INIT_NEEDED_DESC, false);
    }

    public static final String HAS_ANY_STATE = "hasAnyState";
    /**
     * One boolean-array argument and a boolean result, so the stack depth stays the same.
     */
    public static final String HAS_ANY_STATE_DESC = "([Z)Z";
    public static void emitHasAnyState(MethodVisitor mg) {
        mg.visitMethodInsn(184, fieldStateHelperName, HAS_ANY_STATE, HAS_ANY_STATE_DESC, false);
    }

    public static final String INIT_STATE_ARRAY = "initStateArray";
    /**
     * An int pushed first, then a rebelTypeDescriptor value; a boolean array is returned.
     */
    public static final String INIT_STATE_ARRAY_DESC = "(I" + rebelTypeDescriptor + ")[Z";
    public static void emitInitStateArray(MethodVisitor mg) {
        mg.visitMethodInsn(184, fieldStateHelperName, INIT_STATE_ARRAY, INIT_STATE_ARRAY_DESC, false);
    }

    public static final String FORCE_STATE_MIGRATE = "forceStateMigrate";
    /**
     * The Z inside the parentheses is a boolean argument pushed after the object; one object value
     * is returned.
     */
    public static final String FORCE_STATE_MIGRATE_DESC = "(" + objectDescriptor + "Z)" + objectDescriptor + "";
    public static void emitForceStateMigrate(MethodVisitor mg) {
        mg.visitMethodInsn(184, fieldStateHelperName, FORCE_STATE_MIGRATE, FORCE_STATE_MIGRATE_DESC, false);
    }

    public static final String REFLECTIVE_SET_CLEAR_STATE = "reflectiveSetClearState";
    /**
     * Six arguments pushed as class, rebel type, object, int, boolean, boolean array; returns an
     * object, so the net stack change is minus five.
     */
    public static final String REFLECTIVE_SET_CLEAR_STATE_DESC = "(" + classDescriptor + "" + rebelTypeDescriptor + "" + objectDescriptor + "IZ[Z)" + objectDescriptor + "";
    public static void emitReflectiveSetClearState(MethodVisitor mg) {
        mg.visitMethodInsn(184, fieldStateHelperName, REFLECTIVE_SET_CLEAR_STATE, REFLECTIVE_SET_CLEAR_STATE_DESC, false);
    }

}
