/*
 * Adapter that wraps every method named equals, of any descriptor, in ArraysEqualsRewriter; all
 * other methods keep the visitor returned by the superclass.
 */
package com.talnolio.javarebel;

public class EqualsMethodAdapter extends HiddenClassAdapter {

  public EqualsMethodAdapter(ClassVisitor visitor, TypeCache helper, String className) {
      super(visitor, helper, className, true);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    if (name.equals("equals")) {
      mv = new ArraysEqualsRewriter(this, mv);
    }
    return mv;
  }
}
