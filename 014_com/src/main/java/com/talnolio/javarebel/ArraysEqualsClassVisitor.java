/*
 * Wraps every method named equals, whatever its descriptor or access flags, in
 * ArraysEqualsMethodAdapter; all other methods pass through unchanged.
 */
package com.talnolio.javarebel;

public class ArraysEqualsClassVisitor extends ClassAdapter {
  public ArraysEqualsClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    if (name.equals("equals")) {
      mv = new ArraysEqualsMethodAdapter(this, mv);
    }

    return mv;
  }

}
