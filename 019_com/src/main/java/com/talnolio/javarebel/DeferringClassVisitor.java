/*
 * Wraps each method returned by the next visitor in a DeferringMethodVisitor; a method the next
 * visitor drops with null stays dropped.
 */
package com.talnolio.javarebel;

public class DeferringClassVisitor
  extends ClassAdapter
  implements Opcodes
{
  public DeferringClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null) {
      return null;
    }
    return new DeferringMethodVisitor(mv);
  }
}
