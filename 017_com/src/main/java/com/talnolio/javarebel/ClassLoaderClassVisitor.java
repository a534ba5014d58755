/*
 * Wraps the visitor of every method in a ClassLoaderMethodAdapter, passing along its name and
 * descriptor.
 */
package com.talnolio.javarebel;

public class ClassLoaderClassVisitor extends ClassAdapter implements Opcodes {

  public ClassLoaderClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  public MethodVisitor visitMethod(int a, String n, String d, String s, String[] e) {
    return new ClassLoaderMethodAdapter(super.visitMethod(a, n, d, s, e), n, d);
  }
}
