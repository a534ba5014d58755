/*
 * Re-parents a method accessor class onto RebelMethodAccessorImpl in the configured reflection
 * package and keeps its other header values. Every constructor gets a
 * MethodAccessorConstructorRewriter so that its super-constructor call targets that new
 * superclass.
 */
package com.talnolio.javarebel;

public class MethodAccessorClassAdapter extends DelegatingClassVisitor {

  public MethodAccessorClassAdapter(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, RebelFlags.getReflectionPackage() + "/RebelMethodAccessorImpl", interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("<init>")) mv = new MethodAccessorConstructorRewriter(this, mv);
    return mv;
  }

}
