package com.talnolio.javarebel;

import java.util.List;

/**
 * Called from InstructionRecorder.visitEnd() with the blocks recorded for one constructor.
 */
public interface BodyConsumer {

  /**
   * Receives the recorded blocks together with the method's max stack and max locals.
   */
  void accept(List<ClassContext> prevEmitters, int maxStack, int maxLocals);
}
