/*
 * Holds back leading jump instructions whose opcode falls in the two ranges isMarkerVersion
 * accepts. The first jump outside them flushes the held jumps in arrival order and is then
 * forwarded, and from then on all jumps pass straight through. Other instructions are never
 * delayed.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

public class VersionGateVisitor extends MethodVisitor implements Opcodes {

  private boolean pastThreshold = false;
  private List<PendingVisit> pendingVisits = new ArrayList<PendingVisit>(1);

  public VersionGateVisitor(MethodVisitor parent) {
    super(Opcodes.ASM9, parent);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    if (!pastThreshold) {
      // The flag is set inside the condition. With opcodes 50002 then 100, the first is buffered,
      // and the second replays it before the check below forwards it.
      if (pastThreshold = !isMarkerVersion(opcode)) {
        for (PendingVisit pendingVisit : pendingVisits) {
          super.visitJumpInsn(pendingVisit.order, pendingVisit.payload);
        }
      } else {
        pendingVisits.add(new PendingVisit(opcode, label));
      }
    }
    if (pastThreshold) {
      super.visitJumpInsn(opcode, label);
    }
  }

  private static boolean isMarkerVersion(int op) {
    return ((op >= 50001 && op <= 50003) ||
        (op >= 65531 && op <= 65535));

  }

}
