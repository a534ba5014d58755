/*
 * Chooses which methods get enter/exit calls. Each method visitor is first obtained from the
 * delegate. Only public methods that have code and are not constructors are wrapped in
 * EnterExitMethodVisitor, and all others pass through unchanged.
 */
package com.talnolio.javarebel;

public class EnterExitClassVisitor extends DelegatingClassVisitor implements Opcodes {

  public EnterExitClassVisitor(ClassVisitor parent) {
    super(parent);
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc,
                              String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if ((access & 0x400) != 0 || (access & 0x100) != 0 || "<init>".equals(name)) {
      return mv; // Skip abstract and native methods (no code) and constructors
    }
    if ((access & 1) != 0) { // public methods only
      return new EnterExitMethodVisitor(mv);
    }
    return mv;
  }

}
