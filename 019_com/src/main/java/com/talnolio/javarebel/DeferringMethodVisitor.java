/*
 * Buffers jumps whose opcode isDeferredCode accepts until the first other jump arrives. It then
 * replays the buffered jumps in their original order ahead of that jump, and passes all later
 * jumps straight through.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class DeferringMethodVisitor
  extends InstructionHookAdapter
  implements Opcodes
{
  private boolean flushed = false;
  private List<BufferedCall> pendingCalls = new ArrayList<BufferedCall>(1);

  public DeferringMethodVisitor(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitJumpInsn(int opcode, Label arg) {
    if (!this.flushed) {
      // Once flushed becomes true it stays true, so isDeferredCode is no longer consulted for this
      // method.
      this.flushed = !isDeferredCode(opcode);
      if (!this.flushed) {
        this.pendingCalls.add(new BufferedCall(opcode, arg));
      } else {
        // first non-deferred code: replay everything buffered so far
        for (BufferedCall c : this.pendingCalls) {
          super.visitJumpInsn(c.code, c.payload);
        }
      }
    } 
    
    if (this.flushed) {
      super.visitJumpInsn(opcode, arg);
    }
  }

  private static boolean isDeferredCode(int opcode) {
    return ((opcode >= 50001 && opcode <= 50003) || opcode == 65531 || opcode == 65532 || opcode == 65533 || opcode == 65534);
  }
}
