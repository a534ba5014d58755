package com.talnolio.javarebel;

/**
 * Swallows every visitFrame call and leaves all other events to the wrapped emitter.
 */
class FrameDroppingMethodAdapter extends MethodAdapter {

  public FrameDroppingMethodAdapter(MethodVisitor cv) {
    super(cv);
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    // do not pass through frames
  }
} // class FrameDroppingMethodAdapter
