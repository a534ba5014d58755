/*
 * Sends ordinary methods to CheckAndReloadMethodAdapter and constructors to
 * ConstructorReturnInserter. Other names starting with '<', such as <clinit>, are left unchanged.
 */
package com.talnolio.javarebel;

public class ReloadCheckClassAdapter extends DelegatingClassVisitor implements Opcodes {

  public ReloadCheckClassAdapter(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (!name.startsWith("<")) {
      return new CheckAndReloadMethodAdapter(mv);
    } else if ("<init>".equals(name)) {
      return new ConstructorReturnInserter(mv);
    }
    return mv;
  }

}
