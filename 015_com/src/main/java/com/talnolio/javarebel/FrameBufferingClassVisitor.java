package com.talnolio.javarebel;

/**
 * Wraps every non-null method emitter in a FrameBufferingMethodAdapter.
 */
public class FrameBufferingClassVisitor extends BaseClassVisitor implements ClassTransformer {

  public FrameBufferingClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public CodeEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    CodeEmitter mv = super.visitMethod(access, name, desc, signature, exceptions);
    // A null emitter is returned unwrapped so the caller still sees null.
    if (mv == null) return null;
    return new FrameBufferingMethodAdapter(mv);
  }

} // class FrameBufferingClassVisitor
