/*
 * Each emit method appends one static call to a hook on the owner named by
 * interfaceFieldHelperName, using the name and descriptor constants declared with it. The bytecode
 * before each call must push the described arguments in order. The put and get descriptors mirror
 * each other: put takes an object, a class and a string and returns nothing, while get takes a
 * class and a string and returns an object.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.classDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.interfaceFieldHelperName;
import static com.talnolio.javarebel.ClassNameConstants.objectDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.stringDescriptor;

// Emits INVOKESTATIC (184) calls to the final field hooks.
public class FinalFieldCalls {

    public static final String IS_INTERFACE_FIELD_INIT_NEEDED = "isInterfaceFieldInitNeeded";
    /**
     * A class value, then two strings; the boolean result is left as an int, a net stack change of
     * minus two.
     */
    public static final String IS_INTERFACE_FIELD_INIT_NEEDED_DESC = "(" + classDescriptor + "" + stringDescriptor + "" + stringDescriptor + ")Z";
    public static void emitIsInterfaceFieldInitNeeded(MethodVisitor mg) {
        mg.visitMethodInsn(184, interfaceFieldHelperName, IS_INTERFACE_FIELD_INIT_NEEDED, IS_INTERFACE_FIELD_INIT_NEEDED_DESC, false);
    }

    public static final String PUT_FINAL_FIELD_FROM_ORIGIN = "putFinalFieldFromOrigin";
    /**
     * Three entries are popped (object, class, string) and nothing is pushed.
     */
    public static final String PUT_FINAL_FIELD_FROM_ORIGIN_DESC = "(" + objectDescriptor + "" + classDescriptor + "" + stringDescriptor + ")V";
    public static void emitPutFinalFieldFromOrigin(MethodVisitor mg) {
        mg.visitMethodInsn(184, interfaceFieldHelperName, PUT_FINAL_FIELD_FROM_ORIGIN, PUT_FINAL_FIELD_FROM_ORIGIN_DESC, false);
    }

    public static final String GET_FINAL_FIELD_FROM_ORIGIN = "getFinalFieldFromOrigin";
    /**
     * Two entries are popped and one object value is pushed.
     */
    public static final String GET_FINAL_FIELD_FROM_ORIGIN_DESC = "(" + classDescriptor + "" + stringDescriptor + ")" + objectDescriptor + "";
    public static void emitGetFinalFieldFromOrigin(MethodVisitor mg) {
        mg.visitMethodInsn(184, interfaceFieldHelperName, GET_FINAL_FIELD_FROM_ORIGIN, GET_FINAL_FIELD_FROM_ORIGIN_DESC, false);
    }

}
