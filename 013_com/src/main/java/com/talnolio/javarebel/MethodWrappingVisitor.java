/*
 * Wraps each method's code visitor from the next visitor in a MethodAdapter2, passing along the
 * method's name and descriptor.
 */
package com.talnolio.javarebel;

public class MethodWrappingVisitor extends ForwardingClassVisitor implements Opcodes {

  public MethodWrappingVisitor(ClassVisitor cv) {
    super(cv);
  }

  public CodeVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return new MethodAdapter2(super.visitMethod(access, name, desc, signature, exceptions), name, desc);
  }
}
