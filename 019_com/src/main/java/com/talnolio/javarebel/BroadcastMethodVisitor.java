/*
 * A method visitor that fans out every visit call it overrides: first to each secondary visitor in
 * the order the constructor received them, then to the main visitor. The base class gets a null
 * delegate, so nothing passes through it; every forwarded call is written out here. Calls that
 * return an annotation emitter hand back only the main visitor's result.
 */
package com.talnolio.javarebel;

import java.util.List;

public class BroadcastMethodVisitor extends MethodVisitor {

  /**
   * Always called last, and its return values are the ones returned to the caller.
   */
  private MethodVisitor mainVisitor;
  /**
   * Return values from these visitors are discarded.
   */
  private List<MethodVisitor> visitors;

  public BroadcastMethodVisitor(MethodVisitor mainVisitor, MethodVisitor... otherVisitors) {
    // A null delegate keeps the base class from forwarding anything itself.
    super(Opcodes.ASM4, null);
    this.mainVisitor = mainVisitor;
    this.visitors = CollectionUtils.listOf(otherVisitors);
  }

  @Override
  public AnnotationEmitter visitAnnotationDefault() {
    // The secondary visitors' emitters are dropped, so they see the start of an annotation but
    // none of its values.
    for (MethodVisitor visitor : visitors) visitor.visitAnnotationDefault();
    return mainVisitor.visitAnnotationDefault();
  }

  @Override
  public AnnotationEmitter visitAnnotation(String desc, boolean visible) {
    for (MethodVisitor visitor : visitors) visitor.visitAnnotation(desc, visible);
    return mainVisitor.visitAnnotation(desc, visible);
  }

  @Override
  public AnnotationEmitter visitTypeAnnotation(int typeRef, String desc, boolean visible) {
    for (MethodVisitor visitor : visitors) visitor.visitTypeAnnotation(typeRef, desc, visible);
    return mainVisitor.visitTypeAnnotation(typeRef, desc, visible);
  }

  @Override
  public void visitAttribute(Attribute attribute) {
    for (MethodVisitor visitor : visitors) visitor.visitAttribute(attribute);
    mainVisitor.visitAttribute(attribute);
  }

  @Override
  public void visitCode() {
    for (MethodVisitor visitor : visitors) visitor.visitCode();
    mainVisitor.visitCode();
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    // The same local and stack arrays go to every visitor, so a visitor that changes them affects
    // those that run after it.
    for (MethodVisitor visitor : visitors) visitor.visitFrame(type, nLocal, local, nStack, stack);
    mainVisitor.visitFrame(type, nLocal, local, nStack, stack);
  }

  @Override
  public void visitInsn(int opcode) {
    for (MethodVisitor visitor : visitors) visitor.visitInsn(opcode);
    mainVisitor.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    for (MethodVisitor visitor : visitors) visitor.visitIntInsn(opcode, operand);
    mainVisitor.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    for (MethodVisitor visitor : visitors) visitor.visitVarInsn(opcode, var);
    mainVisitor.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    for (MethodVisitor visitor : visitors) visitor.visitTypeInsn(opcode, type);
    mainVisitor.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    for (MethodVisitor visitor : visitors) visitor.visitFieldInsn(opcode, owner, name, desc);
    mainVisitor.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    for (MethodVisitor visitor : visitors) visitor.visitMethodInsn(opcode, owner, name, desc);
    mainVisitor.visitMethodInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    // The bootstrap argument array is shared across all visitors, not copied per call.
    for (MethodVisitor visitor : visitors) visitor.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    mainVisitor.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    // Every visitor gets the same Label instance, so label state is shared among them.
    for (MethodVisitor visitor : visitors) visitor.visitJumpInsn(opcode, label);
    mainVisitor.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(Label label) {
    for (MethodVisitor visitor : visitors) visitor.visitLabel(label);
    mainVisitor.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    for (MethodVisitor visitor : visitors) visitor.visitLdcInsn(cst);
    mainVisitor.visitLdcInsn(cst);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    for (MethodVisitor visitor : visitors) visitor.visitIincInsn(var, increment);
    mainVisitor.visitIincInsn(var, increment);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    for (MethodVisitor visitor : visitors) visitor.visitTableSwitchInsn(min, max, dflt, labels);
    mainVisitor.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    for (MethodVisitor visitor : visitors) visitor.visitLookupSwitchInsn(dflt, keys, labels);
    mainVisitor.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    for (MethodVisitor visitor : visitors) visitor.visitMultiANewArrayInsn(desc, dims);
    mainVisitor.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    for (MethodVisitor visitor : visitors) visitor.visitTryCatchBlock(start, end, handler, type);
    mainVisitor.visitTryCatchBlock(start, end, handler, type);
  }

  @Override
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    for (MethodVisitor visitor : visitors) visitor.visitLocalVariable(name, desc, signature, start, end, index);
    mainVisitor.visitLocalVariable(name, desc, signature, start, end, index);
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    for (MethodVisitor visitor : visitors) visitor.visitLineNumber(line, start);
    mainVisitor.visitLineNumber(line, start);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // The main visitor receives maxs only after every secondary visitor has.
    for (MethodVisitor visitor : visitors) visitor.visitMaxs(maxStack, maxLocals);
    mainVisitor.visitMaxs(maxStack, maxLocals);
  }

  @Override
  public void visitEnd() {
    // Secondary visitors finish before the main one sees the end of the method.
    for (MethodVisitor visitor : visitors) visitor.visitEnd();
    mainVisitor.visitEnd();
  }
}
