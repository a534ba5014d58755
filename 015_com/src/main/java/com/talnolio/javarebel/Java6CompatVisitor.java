/*
 * Wraps each method visitor in a Java6CompatMethodVisitor, passing along the method's access,
 * name, descriptor, signature and exceptions.
 */
package com.talnolio.javarebel;

final class Java6CompatVisitor extends ClassAdapter {
  Java6CompatVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    return new Java6CompatMethodVisitor(super.visitMethod(access, name, desc, signature, exceptions), access, name,
        desc, signature, exceptions);
  }
}
