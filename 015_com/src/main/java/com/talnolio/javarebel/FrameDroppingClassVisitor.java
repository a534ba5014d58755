package com.talnolio.javarebel;

public class FrameDroppingClassVisitor extends BaseClassVisitor {

  public FrameDroppingClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public CodeEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    CodeEmitter mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Every method is wrapped, so no frame reaches the next visitor.
    return new FrameDroppingMethodAdapter(mv);
  }
  
} // class FrameDroppingClassVisitor
