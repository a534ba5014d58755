/*
 * Wraps each method visitor returned by the chain in a LimitedMethodNode owned by this visitor; a
 * null visitor is returned as is.
 */
package com.talnolio.javarebel;

public class LimitedMethodClassVisitor extends DelegatingClassVisitor {

  public LimitedMethodClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv != null) {
      mv = new LimitedMethodNode(this, 589824, mv, access, name, desc, signature, exceptions);
    }
    return mv;
  }

}
