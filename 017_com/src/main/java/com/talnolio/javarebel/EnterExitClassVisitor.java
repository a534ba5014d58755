package com.talnolio.javarebel;

/**
 * Wraps public methods that have a body with calls to enter/exit {@link ReentryScope}.
 */
public class EnterExitClassVisitor extends ClassAdapter implements Opcodes {

  public EnterExitClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public CodeEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    CodeEmitter dmv = super.visitMethod(access, name, desc, signature, exceptions);
    // skip abstract and native methods
    if ((access & 0x400) != 0 || (access & 0x100) != 0) return dmv;
    // public methods only
    if ((access & 1) != 0) {
      // Every public method with code is wrapped, including public constructors and static
      // methods.
      return new EnterExitMethodVisitor(dmv);
    }
    return dmv;
  }

}
