/*
 * Wraps each public method that has a body in EnterExitMethodAdapter; abstract, native and
 * non-public methods pass through unchanged.
 */
package com.talnolio.javarebel;

public class PublicMethodInstrumenter extends ClassAdapter implements Opcodes {
  public PublicMethodInstrumenter(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Abstract and native methods have no code to wrap.
    if ((access & ACC_ABSTRACT) == 0 && (access & ACC_NATIVE) == 0) {
      if ((access & ACC_PUBLIC) != 0) {
        return new EnterExitMethodAdapter(mv);
      }
    }
    return mv;
  }
}
