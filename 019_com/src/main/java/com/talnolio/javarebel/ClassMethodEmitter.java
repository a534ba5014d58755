/*
 * Pairs each static replacement for a Class operation with a method name, a JVM descriptor and an
 * emit method that writes a call to it on RuntimeNames.CLASS_META_OWNER. Before an emit call, the
 * generated code must already have pushed the arguments in the descriptor's left-to-right order;
 * after the call, the single return value sits where those arguments were. Each emit method reads
 * only its own pair of constants, so editing one changes every call site that uses it. The name
 * and descriptor must still match a static method on the owner, or linking fails with
 * NoSuchMethodError.
 */
package com.talnolio.javarebel;

/**
 * Helper class for generating calls to static replacements of Class methods.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class ClassMethodEmitter {
    public static final String isAssignableFromName = "isAssignableFrom";

    /**
     * Takes two values of the CLASS_DESC type and returns Z, which the JVM leaves on the operand
     * stack as an int 0 or 1.
     */
    public static final String isAssignableFromDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.CLASS_DESC + ")Z";

    public static void emitIsAssignableFrom(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CLASS_META_OWNER, isAssignableFromName, isAssignableFromDescriptor);
    }

    public static final String castName = "cast";

    /**
     * Takes a CLASS_DESC value and then an OBJECT_DESC value, and returns OBJECT_DESC, so code
     * that uses the result as a narrower type still needs its own checkcast after this call.
     */
    public static final String castDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.OBJECT_DESC + ")" + RuntimeNames.OBJECT_DESC + "";

    public static void emitCast(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CLASS_META_OWNER, castName, castDescriptor);
    }

    public static final String getClassLoaderName = "getClassLoader";

    public static final String getClassLoaderDescriptor = "(" + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.CLASS_LOADER_DESC + "";

    public static void emitGetClassLoader(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CLASS_META_OWNER, getClassLoaderName, getClassLoaderDescriptor);
    }

    public static final String getOriginClassLoaderName = "getOriginClassLoader";

    public static final String getOriginClassLoaderDescriptor = "(" + RuntimeNames.CLASS_LOADER_DESC + ")" + RuntimeNames.CLASS_LOADER_DESC + "";

    public static void emitGetOriginClassLoader(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CLASS_META_OWNER, getOriginClassLoaderName, getOriginClassLoaderDescriptor);
    }

    public static final String isInstanceName = "isInstance";

    public static final String isInstanceDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.OBJECT_DESC + ")Z";

    public static void emitIsInstance(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CLASS_META_OWNER, isInstanceName, isInstanceDescriptor);
    }

    public static final String getSuperclassName = "getSuperclass";

    public static final String getSuperclassDescriptor = "(" + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.CLASS_DESC + "";

    public static void emitGetSuperclass(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CLASS_META_OWNER, getSuperclassName, getSuperclassDescriptor);
    }

    public static final String forNameName = "forName";

    /**
     * Takes three arguments: a STRING_DESC value, a boolean Z and a CLASS_LOADER_DESC value,
     * pushed in that order. The boolean goes on the stack as an int, for example iconst_1 for
     * true.
     */
    public static final String forNameDescriptor = "(" + RuntimeNames.STRING_DESC + "Z" + RuntimeNames.CLASS_LOADER_DESC + ")" + RuntimeNames.CLASS_DESC + "";

    public static void emitForName(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CLASS_META_OWNER, forNameName, forNameDescriptor);
    }

    public static final String getNameName = "getName";

    public static final String getNameDescriptor = "(" + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.STRING_DESC + "";

    public static void emitGetName(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CLASS_META_OWNER, getNameName, getNameDescriptor);
    }

    public static final String getTypeSignatureName = "getTypeSignature";

    /**
     * The "[" binds only to the CLASS_DESC right after it, so this reads as a STRING_DESC value
     * followed by an array of CLASS_DESC, returning STRING_DESC.
     */
    public static final String getTypeSignatureDescriptor = "(" + RuntimeNames.STRING_DESC + "[" + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.STRING_DESC + "";

    public static void emitGetTypeSignature(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CLASS_META_OWNER, getTypeSignatureName, getTypeSignatureDescriptor);
    }
}
