/*
 * Passes the class through CheckClassAdapter at the ASM9 API level and wraps each method visitor
 * it returns in a TryCatchRecordingVisitor.
 */
package com.talnolio.javarebel;

public class TryCatchWrappingClassVisitor extends CheckClassAdapter {

  public TryCatchWrappingClassVisitor(ClassVisitor cv) {
    // builtMethods defaults to true.
    this(cv, true);
  }

  public TryCatchWrappingClassVisitor(ClassVisitor cv, boolean builtMethods) {
    super(Opcodes.ASM9, cv, builtMethods);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // instanceof is false for null, so a null method visitor is returned unwrapped.
    if (mv instanceof MethodVisitor) {
      mv = new TryCatchRecordingVisitor(mv);
    }
    return mv;
  }

}
