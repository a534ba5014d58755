/*
 * Generates class-file bytes for a public class named Unverifiable in this package at version 47.
 * Its constructor calls toString on this and returns without ever invoking Object's constructor,
 * which the JVM verifier rejects.
 */
package com.talnolio.javarebel;

public class UnverifiableClassBuilder implements FieldInstructionListener {

  public static byte[] buildBytes() {
    ClassByteWriter cw = new ClassByteWriter(0);
    // public, super
    cw.visit(47, 33, "com/talnolio/javarebel/Unverifiable", null, "java/lang/Object", null);
    cw.visitSource("Unverifiable.java", null);
    // create the constructor
    MethodVisitor mg = cw.visitMethod(1, "<init>", "()V", null, null);
    mg.visitCode();
    // aload 0, invokevirtual, return
    mg.visitVarInsn(25, 0);
    mg.visitMethodInsn(182, "java/lang/Object", "toString", "()Ljava/lang/String;");
    mg.visitInsn(177);
    mg.visitMaxs(1, 1);
    mg.visitEnd();
    cw.visitEnd();
    return cw.toBytes();
  }
}
