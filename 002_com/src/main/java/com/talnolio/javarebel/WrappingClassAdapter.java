/*
 * Wraps every method visitor from the base in WrappingMethodAdapter. The constructor's third
 * argument is passed as the base's first.
 */
package com.talnolio.javarebel;

public class WrappingClassAdapter extends MemberTrackingVisitor {

  public WrappingClassAdapter(ClassVisitor ba, TypeCache tc, String method) {
    super(method, ba, tc);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    return new WrappingMethodAdapter(this, mv);
  }
}
