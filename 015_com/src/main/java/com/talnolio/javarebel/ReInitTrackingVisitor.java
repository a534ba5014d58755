/*
 * Passes a static initializer's instructions through to a `ReInitBuffer`. On the way it records
 * straight-line sequences that end in a PUTSTATIC to one of this class's own static fields, one
 * `CallSiteRecorder` per sequence. Side-effecting instructions drop the sequence in progress:
 * PUTFIELD, local access, IINC, void calls, POP, monitors, throw and return. Jumps, switches and
 * try blocks mark their unreached labels pending, and no sequence counts until all of those labels
 * are reached. At `visitEnd`, sequences for new or overridable static fields are replayed into a
 * generated init-fields method.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadModule;

import java.util.Iterator;

class ReInitTrackingVisitor extends ExitInsnAdapter {
  private final ReInitBuffer buffer;
  private final String methodName;
  private final ReloadableClassEditor method;
  private final boolean hasStaticCheck;
  private final ReloadMode reInitMode;

  private ReInitTrackingVisitor(ReInitBuffer buffer, ReloadableClassEditor method) {
    super(buffer);
    this.buffer = buffer;
    this.methodName = method.getClassName();
    this.method = method;
    this.hasStaticCheck = method.hasStaticCheck();
    this.reInitMode = method.getReloadMode();
  }


  static ReInitTrackingVisitor create(ReloadableClassEditor method, MethodVisitor init, String className, int version,
      String methodName, String methodDesc) {
    // The buffer wraps `init` and is both the downstream visitor and the source of `entries` used
    // by `selectBuffer`.
    ReInitBuffer buffer = new ReInitBuffer(className, version, methodName, methodDesc, init, method);
    return new ReInitTrackingVisitor(buffer, method);
  }

  @Override
  protected void onExitOpcode(int opcode) {

    // Before each exit instruction, the class constant and a prologue are written into the buffer.
    if(hasStaticCheck) {
      buffer.visitLdc(TypeDescriptor.getObjectType(methodName));
      ReInitHelper.emitPrologue(buffer);
    }

    super.onExitOpcode(opcode);
  }


  @Override
  public void visitEnd() {
    // Nothing is merged in ALWAYS mode or when the table reports no bridge entries.
    if(reInitMode == ReloadMode.ALWAYS || method.getMethodsInfo().bridgeCount() <= 0) {
      // nothing to merge
    } else {
      ReloadModule reloadModule = method.getReloadContext();
      if(reloadModule != null) {
        ReloadModule previousModule = reloadModule.getPrevious();
        if(previousModule != null) {
          // A null previous table makes every recorded site count as new.
          MethodTable previousMethodTable = reloadModule.getContainer().findMethodTable(previousModule.renameName(method.getClassName()));
          MethodVisitor remoteContext = null;
          for(CallSiteRecorder callSite : pendingStaticCalls) {
            MethodInfo2 previousMethod = previousMethodTable == null ? null : previousMethodTable.findBridge(callSite.getName(), callSite.getDescriptor());
            MethodInfo2 currentMethod = method.getMethodsInfo().findBridge(callSite.getName(), callSite.getDescriptor());

            if(previousMethod == null || currentMethod.isOverridable()) {

              // The target method is created on the first qualifying site only, so no method is
              // emitted when none qualifies.
              if(remoteContext == null) {
                remoteContext =
                    new WrappedMethodVisitor(JrStateInvokers.createInitFields(method.getClassWriterTarget()),
                        method);
                remoteContext.visitCode();
              }

              callSite.replay(remoteContext);
            }
          }

          if(remoteContext != null) {
            remoteContext.visitInsn(Opcodes.RETURN);
            // Fixed limits of 20 stack slots and 1 local are declared for the replayed code.
            remoteContext.visitMaxs(20, 1);
            remoteContext.visitEnd();

            method.setReloadableSuper(true);
          }
        }
      }
    }
    super.visitEnd();
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // Raises max stack to at least 3, for example 1 becomes 3, for the pushes emitted before
    // exits.
    super.visitMaxs(Math.max(maxStack, 3), maxLocals);
  }


  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // PUTFIELD ends the pending sequence. A GETSTATIC or GETFIELD may start a new one, while
    // PUTSTATIC only joins an existing one.
    if(opcode == Opcodes.PUTFIELD) {
      resetPending();
    } else {
      selectBuffer(opcode != Opcodes.PUTSTATIC).visitFieldInsn(opcode, owner, name, desc);
    }

    // PUTSTATIC closes the sequence after being appended to it, and `recordStaticCall` decides
    // whether to keep it.
    if(opcode == Opcodes.PUTSTATIC) {
      recordStaticCall(owner, name, desc);
    }

    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    selectBuffer(opcode == Opcodes.NEW).visitTypeInsn(opcode, type);
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    resetPending();
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitInsn(int opcode) {
    switch(opcode) {
      case Opcodes.MONITORENTER:
      case Opcodes.MONITOREXIT:
      case Opcodes.POP:
      case Opcodes.POP2:
      case Opcodes.ATHROW:
      case Opcodes.RETURN:
        resetPending();
        break;
      default:
        // Any other zero-operand instruction may start or extend a sequence.
        selectBuffer(true).visitInsn(opcode);
        break;
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    // NEWARRAY only extends a sequence that has already begun.
    selectBuffer(opcode != Opcodes.NEWARRAY).visitIntInsn(opcode, operand);
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    resetPending();
    sequenceValid = false;
    // Only forward targets are tracked; a label already visited is a backward jump.
    if(!visitedLabels.contains(label)) {
      pendingLabels.add(label);
    }
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(Label label) {
    visitedLabels.add(label);
    Iterator<Label> iterator = pendingLabels.iterator();
    while(iterator.hasNext()) {
      if(iterator.next().equals(label)) {
        iterator.remove();
        resetPending();
      }
    }
    // Validity returns only when no pending label remains; an if/else with two forward targets
    // stays invalid until both labels are seen.
    sequenceValid = pendingLabels.isEmpty();
    selectBuffer(false).visitLabel(label);
    super.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    selectBuffer(true).visitLdc(cst);
    super.visitLdcInsn(cst);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    resetPending();
    sequenceValid = false;
    for(Label label : labels) {
      if(!visitedLabels.contains(label)) {
        pendingLabels.add(label);
      }
    }
    if(!visitedLabels.contains(dflt)) {
      pendingLabels.add(dflt);
    }
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // Non-void calls and constructors are recorded, and only INVOKESTATIC may start a sequence.
    // Any other void call ends the pending one.
    if(!desc.endsWith(")V") || name.equals("<init>")) {
      selectBuffer(opcode == Opcodes.INVOKESTATIC).visitMethodInsn(opcode, owner, name, desc, itf);

    } else {
      resetPending();
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override
  public void visitMultiANewArrayInsn(String name, int value) {
    // A multi-dimensional array creation only extends an existing sequence.
    selectBuffer(false).visitStringInt(name, value);
    super.visitMultiANewArrayInsn(name, value);
  }

  @Override
  public void visitTableSwitchInsn(int minKey, int maxKey, Label dflt, Label... labels) {
    resetPending();
    sequenceValid = false;
    for(Label label : labels) {
      if(!visitedLabels.contains(label)) {
        pendingLabels.add(label);
      }
    }
    if(!visitedLabels.contains(dflt)) {
      pendingLabels.add(dflt);
    }
    super.visitTableSwitchInsn(minKey, maxKey, dflt, labels);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    resetPending();
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // Try-catch boundaries and handlers also keep sequences invalid until reached.
    if(!visitedLabels.contains(start)) {
      pendingLabels.add(start);
    }
    if(!visitedLabels.contains(end)) {
      pendingLabels.add(end);
    }
    if(!visitedLabels.contains(handler)) {
      pendingLabels.add(handler);
    }
    super.visitTryCatchBlock(start, end, handler, type);
  }


  /** Recorded sequences that end in a PUTSTATIC to this class. */
  private CopiedList<CallSiteRecorder> pendingStaticCalls = new CopiedList<CallSiteRecorder>();

  /** Sequence currently being recorded. */
  private CallSiteRecorder pendingCall = null;

  /** Receives all instructions outside of a recorded sequence. */
  private CallSiteRecorder defaultCall = new CallSiteRecorder();

  private boolean sequenceValid = true;

  private OrderedSet<Label> visitedLabels = new OrderedSet<Label>();
  private OrderedSet<Label> pendingLabels = new OrderedSet<Label>();

  /**
   * When `def` is true and `buffer.entries` is non-null and empty, a fresh sequence is started.
   * The default recorder is returned when there is no sequence, sequences are invalid, or `def` is
   * false and the sequence is still empty.
   */
  private CallSiteRecorder selectBuffer(boolean def) {

    if(buffer.entries != null && buffer.entries.isEmpty() && def) {
      pendingCall = new CallSiteRecorder();
    }

    if(pendingCall == null || !sequenceValid || (!def && pendingCall.isEmpty())) {
      return defaultCall;
    } else {
      return pendingCall;
    }
  }

  private void recordStaticCall(String owner, String name, String desc) {
    if(pendingCall != null && sequenceValid) {
      if(owner.equals(method.getClassName())) {

        // D and J take 2 entries, everything else 1. For example, a PUTSTATIC of a long is kept
        // only when `buffer.entries` holds exactly 2.
        int size = !desc.equals("D") && !desc.equals("J") ? 1 : 2;
        if(buffer.entries != null && buffer.entries.size() == size) {
          pendingCall.setCallSite(owner, name, desc);
          pendingStaticCalls.add(pendingCall);
        }
      }
    }
    // The pending sequence is cleared after every PUTSTATIC, whether it was kept or not.
    pendingCall = null;
  }

  private void resetPending() {
    pendingCall = null;
  }
}
