/*
 * Wraps each method visitor in a FrameDroppingMethodAdapter, so stack map frames are removed from
 * every method before they reach the next visitor.
 */
package com.talnolio.javarebel;

public class FrameDroppingClassVisitor extends ClassAdapter {

  public FrameDroppingClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    return new FrameDroppingMethodAdapter(mv);
  }
  
} // class FrameDroppingClassVisitor
