/*
 * Makes a method return at once unless this is the current version, emitting a full argument frame
 * after the check and keeping max stack at least two.
 */
package com.talnolio.javarebel;

public class ReloadGuardAdapter extends ReturnOpcodeAdapter {

  private final int access;
  private final String owner;
  private final String descriptor;

  public ReloadGuardAdapter(MethodVisitor methodVisitor, String owner, int access, String desc) {
    super(methodVisitor);
    this.access = access;
    this.owner = owner;
    this.descriptor = desc;
  }

  @Override
  public void visitCode() {
    Label l0 = new Label();
    super.visitCode();
    BytecodeEmitHelper.emitLoadThis(mv);
    JrHookRefs.emitIsCurrent(mv);
    // A nonzero result means the object is current, so the early RETURN is skipped; the plain
    // RETURN requires a void method.
    mv.visitJumpInsn(Opcodes.IFNE, l0);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitLabel(l0);
    FrameArgs.emitArgsFromAccess(mv, owner, access, descriptor);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    super.visitMaxs(Math.max(maxStack, 2), maxLocals);
  }
}
