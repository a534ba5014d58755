package com.talnolio.javarebel;

/**
 * Brackets the body of each public, concrete method with ActivityGuard enter and exit calls. All
 * other methods pass through unchanged.
 */
public class EnterExitClassVisitor extends ClassAdapter implements Opcodes {

  public EnterExitClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The emitter is obtained for every method, so methods that are not instrumented are still
    // emitted.
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0) {
      // abstract and native methods have no code to instrument
      return mv;
    }
    if ((access & Opcodes.ACC_PUBLIC) == 0) {
      return mv; // only public methods are instrumented
    }

    return new EnterExitMethodAdapter(mv);
  }
  
} // class EnterExitClassVisitor
