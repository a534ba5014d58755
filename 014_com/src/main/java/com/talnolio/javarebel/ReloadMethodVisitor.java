/*
 * Buffers a method's instructions into recorders instead of passing them on, splitting them into
 * sub-blocks that each end with a PUTSTATIC to a static field of the class being rewritten. On
 * RETURN every sub-block is replayed behind a test asking whether that field still needs
 * initializing, so each field's initializer runs only when the hook returns true. For interfaces,
 * onCodeStart first creates the meta object and stores it in the mta field.
 */
package com.talnolio.javarebel;

public class ReloadMethodVisitor extends ExitAwareMethodAdapter {

  private ReloadableClassRewriter config;

  ReloadMethodVisitor(MethodVisitor mv, ReloadableClassRewriter config) {
    super(mv);
    this.config = config;
  }

  @Override
  protected void onCodeStart() {
    if (config.isInterface()) {
      mv.visitLdcInsn(TypeDescriptor.getObjectType(config.getInternalName()));
      NewMetaCalls.emitNewMeta(mv);
      MtaFieldEmitter.setMta(mv, config.getInternalName());
    }
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // Any field instruction except PUTSTATIC opens a sub-block if none is open; PUTSTATIC joins
    // the current one or the fallback.
    MethodRecorder block = blockFor(opcode != 179); // PUTSTATIC

    // static field of this class
    if ((opcode == 179 || opcode == 178) && owner.equals(config.getInternalName())) { // PUTSTATIC, GETSTATIC
      block.visitFieldInsn(opcode, owner, name, desc);
      if (opcode == 179) {
        // Assigning a static field of this class closes the sub-block and names it after that
        // field.
        finishSubBlock(owner, name, desc);
      }
      return;
    }

    // Other field accesses are offered to the class rewriter first and recorded unchanged only if
    // it declines.
    if (config.getRewriter().rewriteInsn(block, opcode, owner, name, desc)) {
      return;
    }
    block.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {

    // Only NEW opens a sub-block; other type instructions go to the open block or the fallback.
    MethodRecorder block = blockFor(opcode == 187); // NEW

    if (BytecodeRewriter.rewriteTypeInsn(block, opcode, type, config.getClassLoader())) {
      return;
    }
    block.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitIincInsn(int op, int param) {
    blockFor(false).visitIincInsn(op, param);
  }

  @Override
  public void visitInsn(int opcode) {
    // The RETURN itself is recorded too; the real RETURN is emitted after the replayed sub-blocks.
    blockFor(true).visitInsn(opcode);

    if (opcode == 177) { // RETURN
      for (MethodRecorder subBlock : subBlocks) {
        // Each guard pushes three values, the class, field name and signature, before the hook
        // call, which is why visitMaxs raises the stack to at least 3.
        BytecodeEmitter.pushTypeDescriptor(mv, config.getInternalName());
        BytecodeEmitter.pushString(mv, subBlock.getMemberName());
        BytecodeEmitter.pushString(mv, subBlock.getSignature());
        FinalFieldCalls.emitIsInterfaceFieldInitNeeded(mv);
        Label l = new Label();
        mv.visitJumpInsn(153, l); // IFEQ
        subBlock.replay(mv);
        mv.visitLabel(l);
        BootstrapArgs.emitNoArgs(mv);
      }
      super.visitInsn(opcode);
    }
  }

  @Override
  public void visitIntInsn(int opcode, int param) {
    blockFor(opcode != 188).visitIntInsn(opcode, param); // NEWARRAY
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    blockFor(true).visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLdcInsn(Object param) {
    blockFor(true).visitLdcInsn(param);
  }

  @Override
  public void visitLookupSwitchInsn(Label defLabel, int[] ints, Label[] labels) {
    blockFor(false).visitLookupSwitchInsn(defLabel, ints, labels);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // Only static calls open a sub-block.
    blockFor(opcode == 184).visitMethodInsn(opcode, owner, name, desc, itf); // INVOKESTATIC
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // Only the overload with the interface flag is supported.
    throw new UnsupportedOperationException();
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int i) {
    blockFor(false).visitMultiANewArrayInsn(desc, i);
  }

  @Override
  public void visitTableSwitchInsn(int i, int i1, Label label, Label... labels) {
    blockFor(false).visitTableSwitchInsn(i, i1, label, labels);
  }

  @Override
  public void visitVarInsn(int i, int i1) {
    blockFor(true).visitVarInsn(i, i1);
  }

  @Override
  public void visitLabel(Label arg) {
    blockFor(true).visitLabel(arg);
  }

  @Override
  public void visitTryCatchBlock(Label label, Label label1, Label label2, String s) {
    blockFor(true).visitTryCatchBlock(label, label1, label2, s);
  }

  @Override
  public void visitLineNumber(int opcode, Label label) {
    blockFor(false).visitLineNumber(opcode, label);
  }

  @Override
  public void visitMaxs(int i, int i1) {
    super.visitMaxs(Math.max(i, 3), i1);
  }

  private ArrayCollection<MethodRecorder> subBlocks = new ArrayCollection<>();
  private MethodRecorder currentSubBlock = null;
  private final MethodRecorder fallbackBlock = new MethodRecorder(false);

  /**
   * redirect true starts a new sub-block when none is open; with redirect false and none open the
   * instruction goes to fallbackBlock, which is never added to subBlocks.
   */
  private MethodRecorder blockFor(boolean redirect) {
    if (redirect && (currentSubBlock == null || currentSubBlock == fallbackBlock)) {
      currentSubBlock = new MethodRecorder(false);
    }
    if (currentSubBlock == null) {
      return fallbackBlock;
    }
    return currentSubBlock;
  }

  /**
   * With no sub-block open this only resets, so a PUTSTATIC recorded into the fallback block
   * creates no sub-block.
   */
  private void finishSubBlock(String owner, String memberName, String signature) {
    if (currentSubBlock != null) {
      currentSubBlock.setInfo(owner, memberName, signature);
      subBlocks.add(currentSubBlock);
    }
    currentSubBlock = null;
  }
}
