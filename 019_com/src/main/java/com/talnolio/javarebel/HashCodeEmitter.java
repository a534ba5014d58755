package com.talnolio.javarebel;

/**
 * Helper class for generating calls to the class and identity hash code methods.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class HashCodeEmitter {

    public static final String getClassHashCodeName = "getClassHashCode";

    public static final String getClassHashCodeDescriptor = "(" + RuntimeNames.CLASS_DESC + ")I";

    /**
     * Consumes a Class and leaves an int; the identity variant below accepts any object.
     */
    public static void emitGetClassHashCode(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.HASH_OWNER, getClassHashCodeName, getClassHashCodeDescriptor);
    }

    public static final String getIdentityHashCodeName = "getIdentityHashCode";

    public static final String getIdentityHashCodeDescriptor = "(" + RuntimeNames.OBJECT_DESC + ")I";

    public static void emitGetIdentityHashCode(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.HASH_OWNER, getIdentityHashCodeName, getIdentityHashCodeDescriptor);
    }
}
