package com.talnolio.javarebel;

/**
 * Procedural generator for an unverifiable class.
 */
public class UnverifiableClassGenerator implements Opcodes {
    /**
     * Generate the bytecode for the unverifiable class.
     * @return bytes representing the unverifiable class
     */
    public static byte[] generateBytes() {
        ClassWriter cw = new ClassWriter(0);
        // class file version 47, ACC_PUBLIC | ACC_SUPER
        cw.visit(V1_3, 33, "com/talnolio/javarebel/Unverifiable", null, "java/lang/Object", null);
        cw.visitSource("Unverifiable.java", null);
        // public constructor that never calls super(), so the class fails verification
        MethodVisitor mw = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mw.visitCode();
        // Using this before any superclass constructor has run is what the verifier rejects.
        mw.visitVarInsn(ALOAD, 0); // ALOAD this
        mw.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "toString", "()Ljava/lang/String;");
        mw.visitInsn(RETURN);
        // One stack slot, for this and then the toString result, and one local, for this itself.
        mw.visitMaxs(1, 1);
        mw.visitEnd();
        cw.visitEnd();
        // Nothing here loads the bytes; they are only returned.
        return cw.toByteArray();
    }
}
