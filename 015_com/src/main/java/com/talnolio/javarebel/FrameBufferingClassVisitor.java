/*
 * Wraps each method visitor returned downstream in a FrameBufferingMethodAdapter; a null visitor,
 * which skips the method, is returned unwrapped.
 */
package com.talnolio.javarebel;

public class FrameBufferingClassVisitor extends ClassAdapter implements Opcodes {

  public FrameBufferingClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null) return null;
    return new FrameBufferingMethodAdapter(mv);
  }

} // class FrameBufferingClassVisitor
