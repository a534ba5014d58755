/*
 * Puts a MaxStackCalculator in front of each non-null method visitor, passing access and
 * descriptor so it can count argument slots and rewrite the maxs.
 */
package com.talnolio.javarebel;

public class MaxStackClassVisitor extends DelegatingClassVisitor {

  public MaxStackClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv != null) {
      mv = new MaxStackCalculator(api, mv, access, name, desc);
    }
    return mv;
  }

}
