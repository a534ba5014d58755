/*
 * Passes jump instructions on to the wrapped visitor, but holds back those whose opcode
 * isDeferredCode accepts until some other jump arrives. That first other jump replays the held
 * ones in their original order and then itself, and from then on every jump goes straight through.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class ConditionalMethodVisitor extends ExitAwareMethodAdapter implements Opcodes {
  private boolean flushed = false;
  private List<PendingVisit> buffered = new ArrayList<>(1);

  public ConditionalMethodVisitor(MethodVisitor mv)
  {
    super(mv);
  }

  @Override
  public void visitJumpInsn(int type, Label label) {
    if (!this.flushed) {
      this.flushed = !isDeferredCode(type);
      if (!this.flushed) {
        this.buffered.add(new PendingVisit(type, label));
      } else {
        for (PendingVisit pv : this.buffered) {
          super.visitJumpInsn(pv.order, pv.payload);
        }
      }
    }
    if (this.flushed)
      super.visitJumpInsn(type, label);
  }

  private static boolean isDeferredCode(int opCode)
  {
    return (opCode >= 50001 && opCode <= 50003) || 
      opCode == 65531 || 
      opCode == 65532 || 
      opCode == 65533 || 
      opCode == 65534;
  }
}
