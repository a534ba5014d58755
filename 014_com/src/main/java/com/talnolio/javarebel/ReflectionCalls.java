/*
 * Each emit method appends a single static call to a hook on the owner named by
 * reflectionHelperName, using the name and descriptor constants declared with it. The descriptors
 * are built by concatenation, and a [ placed before a type descriptor makes it an array of that
 * type. The bytecode in front of each call must push the listed arguments first to last, and any
 * returned value is left on the operand stack. None of the methods hold state.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.annotatedElementDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.classDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.methodSignatureDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.genericDeclarationDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.objectDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.reflectionHelperName;
import static com.talnolio.javarebel.ClassNameConstants.stringDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.typeVariableDescriptor;

// Emits INVOKESTATIC (184) calls to the reflection hooks.
public class ReflectionCalls {

    public static final String CONVERT_ARGS_AND_NAME = "convertArgsAndName";
    /**
     * A class value, a string and an array of class values, where the [ applies only to the
     * classDescriptor right after it; returns a methodSignatureDescriptor value.
     */
    public static final String CONVERT_ARGS_AND_NAME_DESC = "(" + classDescriptor + "" + stringDescriptor + "[" + classDescriptor + ")" + methodSignatureDescriptor + "";
    public static void emitConvertArgsAndName(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, CONVERT_ARGS_AND_NAME, CONVERT_ARGS_AND_NAME_DESC, false);
    }

    public static final String CONVERT_ARGS = "convertArgs";
    /**
     * Like convertArgsAndName without the string, so the stack holds a class value and a class
     * array before the call.
     */
    public static final String CONVERT_ARGS_DESC = "(" + classDescriptor + "[" + classDescriptor + ")" + methodSignatureDescriptor + "";
    public static void emitConvertArgs(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, CONVERT_ARGS, CONVERT_ARGS_DESC, false);
    }

    public static final String GET_CURRENT_CLASS = "getCurrentClass";
    /**
     * Class in, class out, so the stack depth is unchanged.
     */
    public static final String GET_CURRENT_CLASS_DESC = "(" + classDescriptor + ")" + classDescriptor + "";
    public static void emitGetCurrentClass(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, GET_CURRENT_CLASS, GET_CURRENT_CLASS_DESC, false);

    }

    public static final String GET_CURRENT_ANNOTATED_ELEMENT = "getCurrentAnnotatedElement";
    /**
     * Argument and result share annotatedElementDescriptor, so one entry is replaced by one.
     */
    public static final String GET_CURRENT_ANNOTATED_ELEMENT_DESC = "(" + annotatedElementDescriptor + ")" + annotatedElementDescriptor + "";
    public static void emitGetCurrentAnnotatedElement(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, GET_CURRENT_ANNOTATED_ELEMENT, GET_CURRENT_ANNOTATED_ELEMENT_DESC, false);
    }

    public static final String GET_TYPE_PARAMETERS = "getTypeParameters";
    /**
     * Takes a genericDeclarationDescriptor value and returns an array of typeVariableDescriptor
     * values, marked by the [ before the last part.
     */
    public static final String GET_TYPE_PARAMETERS_DESC = "(" + genericDeclarationDescriptor + ")[" + typeVariableDescriptor + "";
    public static void emitGetTypeParameters(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, GET_TYPE_PARAMETERS, GET_TYPE_PARAMETERS_DESC, false);
    }

    public static final String GET_CURRENT_GENERIC_DECLARATION = "getCurrentGenericDeclaration";
    /**
     * Argument and result share genericDeclarationDescriptor, leaving the stack depth unchanged.
     */
    public static final String GET_CURRENT_GENERIC_DECLARATION_DESC = "(" + genericDeclarationDescriptor + ")" + genericDeclarationDescriptor + "";
    public static void emitGetCurrentGenericDeclaration(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, GET_CURRENT_GENERIC_DECLARATION, GET_CURRENT_GENERIC_DECLARATION_DESC, false);
    }

    public static final String REFLECT_NEW_INSTANCE = "reflectNewInstance";
    /**
     * Three arguments: a class, a class array and an object array; returns one object.
     */
    public static final String REFLECT_NEW_INSTANCE_DESC = "(" + classDescriptor + "[" + classDescriptor + "[" + objectDescriptor + ")" + objectDescriptor + "";
    public static void emitReflectNewInstance(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, REFLECT_NEW_INSTANCE, REFLECT_NEW_INSTANCE_DESC, false);
    }

    public static final String REFLECT_INVOKE = "reflectInvoke";
    /**
     * Six arguments pushed in the order class, string, class array, class, object, object array;
     * each is one slot, so six slots are popped and one object is pushed.
     */
    public static final String REFLECT_INVOKE_DESC = "(" + classDescriptor + "" + stringDescriptor + "[" + classDescriptor + "" + classDescriptor + "" + objectDescriptor + "[" + objectDescriptor + ")" + objectDescriptor + "";
    public static void emitReflectInvoke(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, REFLECT_INVOKE, REFLECT_INVOKE_DESC, false);
    }

    public static final String REFLECT_PUT_STATIC = "reflectPutStatic";
    /**
     * Object, class, string, class; with the V return, four entries are popped and none pushed.
     */
    public static final String REFLECT_PUT_STATIC_DESC = "(" + objectDescriptor + "" + classDescriptor + "" + stringDescriptor + "" + classDescriptor + ")V";
    public static void emitReflectPutStatic(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, REFLECT_PUT_STATIC, REFLECT_PUT_STATIC_DESC, false);
    }

    public static final String REFLECT_GET_STATIC = "reflectGetStatic";
    /**
     * The same operands as reflectPutStatic without the leading object, but an object result is
     * pushed.
     */
    public static final String REFLECT_GET_STATIC_DESC = "(" + classDescriptor + "" + stringDescriptor + "" + classDescriptor + ")" + objectDescriptor + "";
    public static void emitReflectGetStatic(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, REFLECT_GET_STATIC, REFLECT_GET_STATIC_DESC, false);
    }

    public static final String REFLECT_PUT_FIELD = "reflectPutField";
    /**
     * Five arguments, starting with two object values, then class, string and class; nothing is
     * returned.
     */
    public static final String REFLECT_PUT_FIELD_DESC = "(" + objectDescriptor + "" + objectDescriptor + "" + classDescriptor + "" + stringDescriptor + "" + classDescriptor + ")V";
    public static void emitReflectPutField(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, REFLECT_PUT_FIELD, REFLECT_PUT_FIELD_DESC, false);
    }

    public static final String REFLECT_GET_FIELD = "reflectGetField";
    /**
     * Object, class, string and class in, one object out, a net stack change of minus three.
     */
    public static final String REFLECT_GET_FIELD_DESC = "(" + objectDescriptor + "" + classDescriptor + "" + stringDescriptor + "" + classDescriptor + ")" + objectDescriptor + "";
    public static void emitReflectGetField(MethodVisitor mg) {
        mg.visitMethodInsn(184, reflectionHelperName, REFLECT_GET_FIELD, REFLECT_GET_FIELD_DESC, false);
    }

}
