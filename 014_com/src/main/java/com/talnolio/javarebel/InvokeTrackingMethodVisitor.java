/*
 * Records, as MethodRecorder runs, the instructions that compute a value stored by PUTSTATIC into
 * this class's own static field. visitEnd replays the runs for new or modified fields into a
 * separate init-flag method. A run starts when an instruction pushes onto an empty operand stack,
 * as the StackFrameTracker delegate reports it. It is dropped by instructions that consume values
 * or leave the method, such as POP, void calls, local variable access, jumps and switches. Label
 * bookkeeping marks the tracked stack as unreliable while any branch target lies ahead, and
 * nothing is recorded during that time.
 */
package com.talnolio.javarebel;

import java.util.Iterator;

public class InvokeTrackingMethodVisitor extends MethodCallRedirector {
  private final StackFrameTracker delegate;
  private final String className;
  private final ReloadableClassRewriter reloadableClass;
  private final boolean loadClassName;
  private final boolean skipRewrite;
  /**
   * Shared counter, raised once for each run replayed in visitEnd.
   */
  private CounterHolder counterHolder;

  InvokeTrackingMethodVisitor(StackFrameTracker delegate, String className, ReloadableClassRewriter reloadableClass, boolean isDerivedEnum, boolean ignoreMissingParent, CounterHolder counterHolder) {
    super(delegate, reloadableClass);
    this.delegate = delegate;
    this.className = className;
    this.reloadableClass = reloadableClass;
    this.loadClassName = isDerivedEnum;
    this.skipRewrite = ignoreMissingParent;
    this.counterHolder = counterHolder;
  }

  @Override
  protected void popN(final int cutCount) {
    // When the enum flag was passed in, each popN first pushes the Class of className and calls
    // the enum transfer hook.
    if (loadClassName) {
      this.delegate.visitLdcInsn(TypeDescriptor.getObjectType(className));
      EnumTransferHooks.emitClInitEnumTransfer(this.delegate);
    }
    super.popN(cutCount);
  }

  @Override
  public void visitEnd() {
    // Runs only when rewriting is on, the class has static fields and its loader state has a
    // parent. The spec is looked up in this state's container under the name mangled by the
    // parent.
    if (!this.skipRewrite && this.reloadableClass.getInfoMethods().staticFieldCount() > 0) {
      Module loaderState = reloadableClass.getLoaderState();
      if (loaderState != null) {
        Module origState = loaderState.getParent();
        if (origState != null) {
          String className = origState.mangleName(reloadableClass.getInternalName());
          ClassInfo spec = loaderState.getContainer().getSourceForName(className);
          MethodVisitor mv = null;
          for (final MethodRecorder fi : pendingFields) {
            FieldInfo t2 = spec != null ? spec.findField(fi.getMemberName(), fi.getSignature()) : null;
            FieldInfo t = reloadableClass.getInfoMethods().findField(fi.getMemberName(), fi.getSignature());
            // A recorded store is replayed when its field is missing from the spec or marked
            // modified in this version. For example, a field added since the spec gives a null t2
            // and is replayed, while an unchanged field is skipped.
            boolean orphan = t2 == null || t.isModified();
            if (!orphan) {
              continue;
            }
            // The init-flag method is created only on the first run to replay. A class with none
            // gets no such method and no field-init flag.
            if (mv == null) {
              mv = new MethodRewriteAdapter(MtaFieldEmitter.newInitFlagMethod(this.reloadableClass.getDelegateVisitor()), this.reloadableClass);
              mv.visitCode();
            }
            counterHolder.count++;
            fi.replay(mv);
          }
          if (mv != null) {
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(20, 1);
            mv.visitEnd();
            this.reloadableClass.setFieldInitGenerated(true);
          }
        }
      }
    }

    super.visitEnd();
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // Max stack is raised to at least 3, so a method declaring 1 is written with 3.
    super.visitMaxs(Math.max(maxStack, 3), maxLocals);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // PUTFIELD ends any run. Other field instructions are recorded: GETSTATIC and GETFIELD may
    // start a run, while PUTSTATIC only extends one before recordFieldRef closes it.
    if (opcode == Opcodes.PUTFIELD) {
      clearCurrentRef();
    } else {
      selectRef(opcode != Opcodes.PUTSTATIC).visitFieldInsn(opcode, owner, name, desc);
    }

    if (opcode == Opcodes.PUTSTATIC) {
      recordFieldRef(owner, name, desc);
    }

    // The class's rewriter may emit a replacement on the delegate. Only when it does not is the
    // original instruction forwarded.
    if (!reloadableClass.getRewriter().rewriteInsn(this.delegate, opcode, owner, name, desc)) {
      super.visitFieldInsn(opcode, owner, name, desc);
    }
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    // NEW may start a run; other type instructions only extend a non-empty one.
    selectRef(opcode == Opcodes.NEW).visitTypeInsn(opcode, type);
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    clearCurrentRef();
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitInsn(int opcode) {
    // These opcodes end a value's life or leave the method, so they drop the run. Any other
    // zero-operand instruction is recorded and may start a run on an empty stack.
    switch (opcode) {
      case Opcodes.MONITORENTER:
      case Opcodes.MONITOREXIT:
      case Opcodes.POP:
      case Opcodes.POP2:
      case Opcodes.ATHROW:
      case Opcodes.RETURN:
        clearCurrentRef();
        break;
      default:
        selectRef(true).visitInsn(opcode);
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    // NEWARRAY needs its count already on the stack, so it only extends a run; BIPUSH and SIPUSH
    // may start one.
    selectRef(opcode != Opcodes.NEWARRAY).visitIntInsn(opcode, operand);
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    clearCurrentRef();

    // A branch makes the tracked stack unreliable until every pending target has been visited. A
    // target already visited, as with a backward jump, is not added as pending.
    stackValid = false;
    if (!resolvedLabels.contains(label)) {
      unresolvedLabels.add(label);
    }

    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(Label label) {
    resolvedLabels.add(label);
    for (Iterator<Label> iterator = unresolvedLabels.iterator(); iterator.hasNext(); ) {
      Label consumer = iterator.next();
      if (consumer.equals(label)) {
        iterator.remove();
      }
    }
    // stackValid returns to true once no forward targets remain. For example, after a jump to L1
    // it becomes true when L1 is visited, if nothing else is pending.
    stackValid = unresolvedLabels.isEmpty();

    selectRef(false).visitLabel(label);
    super.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    selectRef(true).visitLdcInsn(cst);
    super.visitLdcInsn(cst);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    clearCurrentRef();

    // As with a jump, each case target and the default not yet visited become pending.
    stackValid = false;
    for (final Label defLabel : labels) {
      if (!resolvedLabels.contains(defLabel)) {
        unresolvedLabels.add(defLabel);
      }
    }

    if (!resolvedLabels.contains(dflt)) {
      unresolvedLabels.add(dflt);
    }

    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // Void calls other than constructors leave nothing to store, so they end the run. Other calls
    // are recorded, and only static calls may start a new run.
    if (desc.endsWith(")V") && !name.equals("<init>")) {
      clearCurrentRef();
    } else {
      selectRef(opcode == Opcodes.INVOKESTATIC).visitMethodInsn(opcode, owner, name, desc, itf);
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    selectRef(false).visitMultiANewArrayInsn(desc, dims);
    super.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    clearCurrentRef();

    stackValid = false;
    for (final Label defLabel : labels) {
      if (!resolvedLabels.contains(defLabel)) {
        unresolvedLabels.add(defLabel);
      }
    }

    if (!resolvedLabels.contains(dflt)) {
      unresolvedLabels.add(dflt);
    }

    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    // Local variable loads and stores end the run, so a value that depends on a local is never
    // replayed.
    clearCurrentRef();
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // All three labels stay pending until visited, so stackValid cannot return to true at any
    // label visited before them.
    if (!resolvedLabels.contains(start)) {
      unresolvedLabels.add(start);
    }
    if (!resolvedLabels.contains(end)) {
      unresolvedLabels.add(end);
    }
    if (!resolvedLabels.contains(handler)) {
      unresolvedLabels.add(handler);
    }
    super.visitTryCatchBlock(start, end, handler, type);
  }

  /**
   * Runs that ended in a PUTSTATIC to this class, in instruction order.
   */
  private ArrayCollection<MethodRecorder> pendingFields = new ArrayCollection<MethodRecorder>();

  private MethodRecorder currentRef = null;

  /**
   * Catches instructions that belong to no live run; its contents are never replayed.
   */
  private MethodRecorder defaultRef = new MethodRecorder();

  // false while jumps to labels not yet visited are pending
  private boolean stackValid = true;
  private HashSetBase<Label> resolvedLabels = new HashSetBase<Label>();
  private HashSetBase<Label> unresolvedLabels = new HashSetBase<Label>();

  /**
   * With autoInit set and an empty tracked stack, a fresh recorder replaces the current one. The
   * current recorder is used only while the stack is valid and it was just started or already
   * holds instructions; otherwise defaultRef takes the instruction.
   */
  private MethodRecorder selectRef(boolean autoInit) {
    if (this.delegate.stack != null && this.delegate.stack.isEmpty() && autoInit) {
      this.currentRef = new MethodRecorder();
    }

    return (this.currentRef != null && this.stackValid && (autoInit || !this.currentRef.isEmpty()) ? this.currentRef : this.defaultRef);
  }

  /**
   * A run is kept only for this class's own field when the stack holds exactly the stored value.
   * That means 2 slots for a long or double (J or D) and 1 otherwise. The current run is cleared
   * either way.
   */
  private void recordFieldRef(String owner, String name, String desc) {
    if (this.currentRef != null && stackValid && owner.equals(this.reloadableClass.getInternalName())) {
      int elementSize = desc.equals("D") || desc.equals("J") ? 2 : 1;
      if (this.delegate.stack != null && this.delegate.stack.size() == elementSize) {
        currentRef.setInfo(owner, name, desc);
        pendingFields.add(currentRef);
      }
    }
    currentRef = null;
  }

  private void clearCurrentRef() {
    currentRef = null;
  }
}
