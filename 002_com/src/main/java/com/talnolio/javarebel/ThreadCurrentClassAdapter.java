/*
 * forwardingEnabled stays true except while the base creates each method visitor. Every non-native
 * method that has a visitor gets SetCurrentThreadRewriter, since native methods carry no code.
 */
package com.talnolio.javarebel;

public class ThreadCurrentClassAdapter extends MemberTrackingVisitor {

  public ThreadCurrentClassAdapter(String name, ClassVisitor cv, TypeCache tc) {
    super(name, cv, tc);
    forwardingEnabled = true;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    forwardingEnabled = false;
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    forwardingEnabled = true;
    if (mv != null && !AccessFlags.isNative(access)) mv = new SetCurrentThreadRewriter(this, mv);
    return mv;
  }

}
