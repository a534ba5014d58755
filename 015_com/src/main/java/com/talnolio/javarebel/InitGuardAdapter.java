/*
 * Wraps a method visitor so the method starts by loading the record and reading its reload marker.
 * It returns at once when the marker is zero. The stored name, access and descriptor are used only
 * to build the frame at the label where execution continues.
 */
package com.talnolio.javarebel;

/**
 * Prepends a check that returns from the method unless the reload marker is set.
 */
public class InitGuardAdapter extends BaseMethodVisitor {

  private final int access;

  private final String name;

  private final String descriptor;

  public InitGuardAdapter(final MethodVisitor mv, final String name, final int access, final String descriptor) {
    super(mv);
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
  }

  @Override
  public void visitCode() {
    final Label noReturn = new Label();
    super.visitCode();
    EmitHelper.emitRecordLoad(mv);
    ReloadHelper.emitReloadMarker(mv);
    mv.visitJumpInsn(Opcodes.IFNE, noReturn);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitLabel(noReturn);
    FrameHelper.emitFrame(mv, name, access, descriptor);
  }

  @Override
  public void visitMaxs(final int maxStack, final int maxLocals) {
    // The maximum stack is raised to at least 2 so the guard's pushes fit even in methods that
    // need less.
    super.visitMaxs(Math.max(maxStack, 2), maxLocals);
  }

}
