package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers jump events as long as their opcodes are marker opcodes. On the first other jump the buffered events are
 * released and all further events are passed through.
 */
public class FrameBufferingMethodAdapter extends MethodAdapter implements Opcodes {

  private boolean passThrough = false;

  private List<BufferedEvent> bufferedEvents = new ArrayList<BufferedEvent>(1);

  public FrameBufferingMethodAdapter(MethodVisitor cv) {
    super(cv);
  }

  @Override
  public void visitJumpInsn(final int opcode, final Label label) {
    // Once passThrough becomes true it never resets for this method. Buffered jumps are replayed
    // in arrival order, then the first non-marker jump follows.
    if (!passThrough) {
      passThrough = !isMarkerOpcode(opcode);
      if (!passThrough) {
        bufferedEvents.add(new BufferedEvent(opcode, label));
      } else {
        for (BufferedEvent e : bufferedEvents) {
          super.visitJumpInsn(e.opcode, e.label);
        }
      }
    }
    if (passThrough) {
      super.visitJumpInsn(opcode, label);
    }
  }

  /**
   * @param opcode
   * @return whether the opcode lies in one of the marker ranges
   */
  private static boolean isMarkerOpcode(final int opcode) {
    // Two inclusive ranges: 50001 to 50003 and 0xFFFB to 0xFFFF (65531 to 65535).
    return opcode >= 50001 && opcode <= 50003 || opcode >= 0xFFFB && opcode <= 0xFFFF;
  }

} // class FrameBufferingMethodAdapter
