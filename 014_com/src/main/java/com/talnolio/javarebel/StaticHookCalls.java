/*
 * Each emit method appends one static call to a hook on the owner named by lambdaSupportName,
 * pairing the method name with a descriptor built from the imported type descriptors. The
 * arguments must already be on the operand stack in descriptor order, and any result is pushed
 * back.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.classDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.objectDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.lambdaSupportName;
import static com.talnolio.javarebel.ClassNameConstants.stringDescriptor;

// Emits INVOKESTATIC (184) calls to the static hook methods.
public class StaticHookCalls {

    public static final String FIX_NAME = "fixName";
    /**
     * A string pushed first, then a class value; returns a string, a net stack change of minus
     * one.
     */
    public static final String FIX_NAME_DESC = "(" + stringDescriptor + classDescriptor + ")" + stringDescriptor + "";
    public static void emitFixName(MethodVisitor mg) {
        mg.visitMethodInsn(184, lambdaSupportName, FIX_NAME, FIX_NAME_DESC, false);
    }

    public static final String TRANFORM = "tranform";
    /**
     * Takes a byte array ([B) and a class value and returns a byte array.
     */
    public static final String TRANFORM_DESC = "([B" + classDescriptor + ")[B";
    public static void emitTranform(MethodVisitor mg) {
        mg.visitMethodInsn(184, lambdaSupportName, TRANFORM, TRANFORM_DESC, false);
    }

    public static final String REGISTER_LAMBDA = "registerLambda";
    /**
     * Eleven arguments: class, class, object, string, object, int, class, string, string, object,
     * object. With the V return, all eleven are popped and nothing is pushed.
     */
    public static final String REGISTER_LAMBDA_DESC = "(" + classDescriptor + classDescriptor + objectDescriptor + stringDescriptor + objectDescriptor + "I" + classDescriptor + stringDescriptor + stringDescriptor + objectDescriptor + objectDescriptor + ")V";
    public static void emitRegisterLambda(MethodVisitor mg) {
        mg.visitMethodInsn(184, lambdaSupportName, REGISTER_LAMBDA, REGISTER_LAMBDA_DESC, false);
    }

    public static final String FORWARD = "forward";
    /**
     * An object plus an object array in, one object out.
     */
    public static final String FORWARD_DESC = "(" + objectDescriptor + "[" + objectDescriptor + ")" + objectDescriptor + "";
    public static void emitForward(MethodVisitor mg) {
        mg.visitMethodInsn(184, lambdaSupportName, FORWARD, FORWARD_DESC, false);
    }

}
