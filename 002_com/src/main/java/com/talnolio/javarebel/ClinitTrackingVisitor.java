package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Splits a static initializer into segments, each running from an empty operand stack to a
 * PUTSTATIC of this class's field, and collects them in owner.fieldInits. Jumps, local variable
 * access and most void calls end the current segment.
 */
class ClinitTrackingVisitor extends MethodVisitor {

  public ClinitTrackingVisitor(StaticInitRewriter owner) {
    super(Opcodes.ASM9, null);
    this.owner = owner;
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // add extra stack space that might be required for rewriting patterns like:
    // BIPUSH 123	  SIPUSH 123   LDC -123456      LDC SomeConst.FOO
    // PUTSTATIC FIELD           PUTSTATIC FIELD     PUTSTATIC FIELD
    super.visitMaxs(Math.max(maxStack, 3), maxLocals);
  }

  // make sure, that while tracking init operations, both ends of filed assign operation (current class - other class ref)
  // are accounted inside one Init object
  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descr) {
    // PUTFIELD ends the segment. PUTSTATIC never starts a new segment; other field reads may start
    // one on an empty stack.
    if (opcode == Opcodes.PUTFIELD) {
      reset();
    } else {
      selectInit(opcode != Opcodes.PUTSTATIC).visitFieldInsn(opcode, owner, name, descr);
    }

    // The store is added to the segment before recording, so each recorded segment ends with its
    // PUTSTATIC.
    if (opcode == Opcodes.PUTSTATIC) {
      recordFieldStore(owner, name, descr);
    }
    super.visitFieldInsn(opcode, owner, name, descr);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    selectInit(opcode == Opcodes.NEW).visitTypeInsn(opcode, type);
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    reset();
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitInsn(int opcode) {
    if (opcode == Opcodes.MONITORENTER || opcode == Opcodes.MONITOREXIT ||
        opcode == Opcodes.POP || opcode == Opcodes.POP2 ||
        opcode == Opcodes.ATHROW  || opcode == Opcodes.RETURN) {
      // A POP or POP2 first gets the chance to complete a pending store, and only then does the
      // segment end.
      discardPoppedStore(opcode);
      reset();
    } else {
      // Any other zero-operand instruction may start a segment when the stack is empty.
      selectInit(true).visitInsn(opcode);
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(final int opcode, int operand) {
    selectInit(opcode != Opcodes.NEWARRAY).visitIntInsn(opcode, operand);
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    // Tracking stays suspended until every forward target of this jump has been visited.
    reset();
    noPendingJumps = false;

    // remember jump targets that have not been visited yet
    if (!visitedLabels.contains(label)) {
      pendingLabels.add(label);
    }

    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(Label label) {
    // Reaching a pending target ends the current segment. Tracking resumes only once no forward
    // target is outstanding.
    visitedLabels.add(label);
    Iterator<Label> it = pendingLabels.iterator();
    while (it.hasNext()) {
      Label ll = it.next();
      if (ll.equals(label)) {
        it.remove();
        reset();
      }
    }

    noPendingJumps = pendingLabels.isEmpty();
    // A label is kept in the current segment only if that segment already holds instructions.
    selectInit(false).visitLabel(label);
    super.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    selectInit(true).visitLdcInsn(cst);
    super.visitLdcInsn(cst);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    reset();
    noPendingJumps = false;
    for (Label ll : labels) {
      if (!visitedLabels.contains(ll)) {
        pendingLabels.add(ll);
      }
    }
    if (!visitedLabels.contains(dflt)) {
      pendingLabels.add(dflt);
    }
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descr, boolean intf) {
    // A void call to an owner outside the listed prefixes ends the segment. Constructor calls,
    // non-void calls and calls into those prefixes stay in it, and an INVOKESTATIC may start one.
    if (!"<init>".equals(name) &&                    // not a constructor
        descr.charAt(descr.length() - 1) == 'V' &&   // void return
        !owner.startsWith("com/talnolio/reload/") && // reload internal
        !owner.startsWith("com/talnolio/javarebel/") && // reload internal
        !owner.startsWith("com/talnolio/jrebelbase/")) { // reload internal
      reset();
    } else {
      selectInit(opcode == Opcodes.INVOKESTATIC).visitMethodInsn(opcode, owner, name, descr, intf);
    }
    super.visitMethodInsn(opcode, owner, name, descr, intf);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    selectInit(bsm.getTag() == Opcodes.H_INVOKESTATIC).visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    selectInit(false).visitMultiANewArrayInsn(desc, dims);
    super.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    reset();
    noPendingJumps = false;
    for (Label ll : labels) {
      if (!visitedLabels.contains(ll)) {
        pendingLabels.add(ll);
      }
    }
    if (!visitedLabels.contains(dflt)) {
      pendingLabels.add(dflt);
    }
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    // A variable instruction is never added to any segment, so recorded segments never read or
    // write locals.
    reset();
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // The start, end and handler labels of a protected range count as pending targets until they
    // are visited.
    if (!visitedLabels.contains(start)) {
      pendingLabels.add(start);
    }
    if (!visitedLabels.contains(end)) {
      pendingLabels.add(end);
    }
    if (!visitedLabels.contains(handler)) {
      pendingLabels.add(handler);
    }
    super.visitTryCatchBlock(start, end, handler, type);
  }

  ////////////////////////////////////////////////////////////////////////

  // currentInit tracks any static initializer segment
  // pendingInit tracks a segment whose store left values on the stack (only POP/POP2 may complete it)
  private BufferedClassVisitor currentInit = null,
                               pendingInit = null,
                               scratchInit = new BufferedClassVisitor();

  private boolean noPendingJumps = true;

  // tracking jumps to labels that have not been visited yet
  private HashSet<Label> // already visited
                         visitedLabels = new HashSet<Label>(),
                         // jump targets not visited yet
                         pendingLabels = new HashSet<Label>();

  final StaticInitRewriter owner;
  /**
   * This is the frame before the instruction being visited, and FrameAssigningVisitor sets it.
   */
  Frame<BasicValue> frame;

  /**
   * Returns the tracker that receives the current instruction; an empty stack starts a new one when
   * <code>autoInit</code> is set, otherwise the scratch tracker is returned.
   */
  private BufferedClassVisitor selectInit(boolean autoInit) {
    // A new segment starts only on an empty stack at an init point, and it drops any store that
    // was still pending.
    if (frame != null && frame.getStackSize() == 0 && autoInit) {
      pendingInit = null;
      currentInit = new BufferedClassVisitor();
    }

    // Use the init tracker only if there are no pending jumps AND
    // 1. We have encountered a init-point (autoInit==true) or
    // 2. There is something in the init tracker
    if (currentInit == null || !noPendingJumps || (!autoInit && currentInit.isEmpty())) {
      pendingInit = null;
      return scratchInit;
    }

    return currentInit;
  }

  /**
   * A stack of size 1 before the store means the store empties it, so the segment is complete. A
   * larger stack leaves values behind, so the segment waits for a POP. Stores to other classes'
   * fields are not recorded, and currentInit is always cleared.
   */
  private void recordFieldStore(String fieldOwner, String name, String descr) {
    if (currentInit != null && noPendingJumps) {
      if (fieldOwner.equals(owner.classInfo.getClassName())) {
        currentInit.resolveMember(owner.classInfo.getLoaderInfo(), name, descr);

        if (frame != null) {
          if (frame.getStackSize() == 1) {
            // when stack gets empty, process it
            owner.fieldInits.add(currentInit);
          } else if (frame.getStackSize() > 1) {
            // until stack is not empty, handle only POP,POP2
            pendingInit = currentInit;
          }
        }
      }
    }

    currentInit = null;
  }

  /**
   * A pending store is completed only by a POP or POP2 that empties the stack. The pop is added to
   * the segment so that replaying it leaves the stack balanced.
   */
  private void discardPoppedStore(int opcode) {
    if ((opcode == Opcodes.POP || opcode == Opcodes.POP2) && pendingInit != null) {
      if (frame != null && frame.getStackSize() == 1) {
        pendingInit.visitInsn(opcode);
        owner.fieldInits.add(pendingInit);
        pendingInit = null;
      }
    }
  }

  private void reset() {
    currentInit = null;
    pendingInit = null;
  }
}
