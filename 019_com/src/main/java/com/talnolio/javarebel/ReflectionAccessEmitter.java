/*
 * Emits static calls to reflection access helpers on RuntimeNames.REFLECTION_OWNER. The method and
 * constructor invoke descriptors each start with a META_DESC value, an int and an
 * ACCESS_CONTEXT_DESC value. The one-parameter forms add a single OBJECT_DESC and CLASS_DESC to
 * the no-parameter form, and the general forms take an OBJECT_DESC array and a CLASS_DESC array
 * instead. getAccessorWithParams returns the METHOD_ACCESSOR_DESC type that methodInvoke takes
 * first, and getConAccessorWithParams returns the ACCESSOR_DESC type that constructorNewInstance
 * takes first.
 */
package com.talnolio.javarebel;

/**
 * Helper class for generating calls to reflection access methods.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class ReflectionAccessEmitter {
    public static final String isNoForwardingName = "isNoForwarding";

    public static final String isNoForwardingDescriptor = "(" + RuntimeNames.OBJECT_DESC + ")Z";

    public static void emitIsNoForwarding(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, isNoForwardingName, isNoForwardingDescriptor);
    }

    public static final String getAccessorWithParamsName = "getAccessorWithParams";

    /**
     * Takes four arguments: a STRING_DESC value, a CLASS_DESC value, an array of CLASS_DESC and
     * then another CLASS_DESC value. The "[" binds only to the third.
     */
    public static final String getAccessorWithParamsDescriptor = "(" + RuntimeNames.STRING_DESC + "" + RuntimeNames.CLASS_DESC + "[" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.CLASS_DESC + ")"
	    + RuntimeNames.METHOD_ACCESSOR_DESC + "";

    public static void emitGetAccessorWithParams(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, getAccessorWithParamsName, getAccessorWithParamsDescriptor);
    }

    public static final String invokeWithNoParamsName = "invokeWithNoParams";

    /**
     * Takes five arguments, pushed in this order: the META_DESC value, an int, the
     * ACCESS_CONTEXT_DESC value, the STRING_DESC value and the CLASS_DESC value. The OBJECT_DESC
     * result replaces all five.
     */
    public static final String invokeWithNoParamsDescriptor = "(" + RuntimeNames.META_DESC + "I" + RuntimeNames.ACCESS_CONTEXT_DESC + "" + RuntimeNames.STRING_DESC + ""
	    + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.OBJECT_DESC + "";

    public static void emitInvokeWithNoParams(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, invokeWithNoParamsName, invokeWithNoParamsDescriptor);
    }

    public static final String invokeWithOneParamName = "invokeWithOneParam";

    /**
     * Takes seven arguments. Compared with invokeWithNoParams, one OBJECT_DESC is inserted after
     * the access context and one more CLASS_DESC is appended, so the stack reads meta, int,
     * context, object, string, class, class before the call.
     */
    public static final String invokeWithOneParamDescriptor = "(" + RuntimeNames.META_DESC + "I" + RuntimeNames.ACCESS_CONTEXT_DESC + "" + RuntimeNames.OBJECT_DESC + ""
	    + RuntimeNames.STRING_DESC + "" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.OBJECT_DESC + "";

    public static void emitInvokeWithOneParam(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, invokeWithOneParamName, invokeWithOneParamDescriptor);
    }

    public static final String invokeWithParams2Name = "invokeWithParams2";

    /**
     * Also takes seven arguments, in the same positions as invokeWithOneParam, but the inserted
     * OBJECT_DESC and the first CLASS_DESC become arrays, so any number of values travel in one
     * slot each.
     */
    public static final String invokeWithParams2Descriptor = "(" + RuntimeNames.META_DESC + "I" + RuntimeNames.ACCESS_CONTEXT_DESC + "[" + RuntimeNames.OBJECT_DESC + ""
	    + RuntimeNames.STRING_DESC + "[" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.OBJECT_DESC + "";

    public static void emitInvokeWithParams2(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, invokeWithParams2Name, invokeWithParams2Descriptor);
    }

    public static final String getConAccessorWithParamsName = "getConAccessorWithParams";

    public static final String getConAccessorWithParamsDescriptor = "(" + RuntimeNames.CLASS_DESC + "[" + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.ACCESSOR_DESC + "";

    public static void emitGetConAccessorWithParams(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, getConAccessorWithParamsName, getConAccessorWithParamsDescriptor);
    }

    public static final String invokeNewConstructorNoParamsName = "invokeNewConstructorNoParams";

    /**
     * Returns V, so unlike the method invoke calls, the constructor forms leave nothing on the
     * stack.
     */
    public static final String invokeNewConstructorNoParamsDescriptor = "(" + RuntimeNames.META_DESC + "I" + RuntimeNames.ACCESS_CONTEXT_DESC + ")V";

    public static void emitInvokeNewConstructorNoParams(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, invokeNewConstructorNoParamsName, invokeNewConstructorNoParamsDescriptor);
    }

    public static final String invokeNewConstructorOneParamName = "invokeNewConstructorOneParam";

    public static final String invokeNewConstructorOneParamDescriptor = "(" + RuntimeNames.META_DESC + "I" + RuntimeNames.ACCESS_CONTEXT_DESC + "" + RuntimeNames.OBJECT_DESC + ""
	    + RuntimeNames.CLASS_DESC + ")V";

    public static void emitInvokeNewConstructorOneParam(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, invokeNewConstructorOneParamName, invokeNewConstructorOneParamDescriptor);
    }

    public static final String invokeNewConstructorName = "invokeNewConstructor";

    /**
     * In the general constructor form, the OBJECT_DESC array and the CLASS_DESC array follow the
     * access context, five arguments in all.
     */
    public static final String invokeNewConstructorDescriptor = "(" + RuntimeNames.META_DESC + "I" + RuntimeNames.ACCESS_CONTEXT_DESC + "[" + RuntimeNames.OBJECT_DESC + "["
	    + RuntimeNames.CLASS_DESC + ")V";

    public static void emitInvokeNewConstructor(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, invokeNewConstructorName, invokeNewConstructorDescriptor);
    }

    public static final String constructorNewInstanceName = "constructorNewInstance";

    public static final String constructorNewInstanceDescriptor = "(" + RuntimeNames.ACCESSOR_DESC + "[" + RuntimeNames.OBJECT_DESC + "" + RuntimeNames.CONSTRUCTOR_DESC + ")"
	    + RuntimeNames.OBJECT_DESC + "";

    public static void emitConstructorNewInstance(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, constructorNewInstanceName, constructorNewInstanceDescriptor);
    }

    /**
     * Holds the same string as constructorNewInstanceName, so both emitters target one overloaded
     * name and the JVM picks the method by descriptor; this one adds a trailing boolean Z.
     */
    public static final String constructorNewInstanceFlagName = "constructorNewInstance";

    public static final String constructorNewInstanceFlagDescriptor = "(" + RuntimeNames.ACCESSOR_DESC + "[" + RuntimeNames.OBJECT_DESC + "" + RuntimeNames.CONSTRUCTOR_DESC
	    + "Z)" + RuntimeNames.OBJECT_DESC + "";

    public static void emitConstructorNewInstanceFlag(MethodVisitor me) {
	// Passes constructorNewInstanceName, which equals constructorNewInstanceFlagName, so the
	// emitted call is the same either way.
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, constructorNewInstanceName, constructorNewInstanceFlagDescriptor);
    }

    public static final String methodInvokeDirectName = "methodInvokeDirect";

    /**
     * methodInvokeDirect takes a METHOD_DESC value in the accessor's place, followed by an
     * OBJECT_DESC value and an OBJECT_DESC array. methodInvoke takes the accessor first and the
     * METHOD_DESC value last.
     */
    public static final String methodInvokeDirectDescriptor = "(" + RuntimeNames.METHOD_DESC + "" + RuntimeNames.OBJECT_DESC + "[" + RuntimeNames.OBJECT_DESC + ")"
	    + RuntimeNames.OBJECT_DESC + "";

    public static void emitMethodInvokeDirect(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, methodInvokeDirectName, methodInvokeDirectDescriptor);
    }

    public static final String methodInvokeName = "methodInvoke";

    public static final String methodInvokeDescriptor = "(" + RuntimeNames.METHOD_ACCESSOR_DESC + "" + RuntimeNames.OBJECT_DESC + "[" + RuntimeNames.OBJECT_DESC + ""
	    + RuntimeNames.METHOD_DESC + ")" + RuntimeNames.OBJECT_DESC + "";

    public static void emitMethodInvoke(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.REFLECTION_OWNER, methodInvokeName, methodInvokeDescriptor);
    }
}
