package com.talnolio.javarebel;

public class ThreadInterruptClassAdapter extends MemberTrackingVisitor {

  public ThreadInterruptClassAdapter(String name, ClassVisitor cv, TypeCache tc) {
    super(name, cv, tc);
    forwardingEnabled = true;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // forwardingEnabled is off only while the base creates the visitor for these three methods. Native
    // methods have no code, so they get no rewriter.
    if (name.equals("isInterrupted") || name.equals("interrupted") || name.equals("setCurrentThread")) {
      forwardingEnabled = false;
      MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
      forwardingEnabled = true;
      if (mv != null && !AccessFlags.isNative(access)) mv = new ThreadIsInterruptedRewriter(this, mv);
      return mv;
    } else {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
  }

}
