package com.talnolio.javarebel;

public class MaxStackClassVisitor extends DelegatingClassVisitor {

  public MaxStackClassVisitor(cqx cv) {
    super(cv);
  }

  @Override
  public crn visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    crn mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv != null) {
      // Every kept method is wrapped so its max stack and max locals are recomputed on the way
      // through.
      mv = new MaxStackCalculator(a, mv, access, name, desc);
    }
    return mv;
  }

}
