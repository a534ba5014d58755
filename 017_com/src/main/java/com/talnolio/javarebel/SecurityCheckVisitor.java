/*
 * Class visitor that routes only methods named checkMemberAccess through ClassContextVisitor, so
 * only their getClassContext calls get the extra instructions; every other method passes through
 * unchanged.
 */
package com.talnolio.javarebel;

public class SecurityCheckVisitor extends ClassAdapter implements Opcodes {

  public SecurityCheckVisitor(ClassVisitor parent) {
    super(parent);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if ("checkMemberAccess".equals(name)) {
      return new ClassContextVisitor(super.visitMethod(access, name, desc, signature, exceptions));
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
