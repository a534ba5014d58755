/*
 * Method visitor that sends every event first to a list of extra visitors, in list order, and then
 * to one main visitor. For the extra visitors, label arguments are translated through a shared
 * identity map, so they work with fresh labels while the main visitor keeps the originals. An
 * original label maps to the same replacement each time it reappears, which keeps jumps, try
 * blocks and local ranges consistent. Annotation visitors returned by the extra visitors are
 * dropped, and only the main visitor's is returned.
 */
package com.talnolio.javarebel;

import java.util.List;

/**
 * MulticastVisitor forwards each visitor call to the additional delegates and then to the main delegate.
 * Labels passed to the additional delegates are replaced by labels of their own.
 * */
public class MulticastVisitor extends MethodVisitor {
  
  /**
   * Receives each event last and supplies the return value of the annotation methods.
   */
  private MethodVisitor delegate;
  /**
   * Receive each event first, in constructor order; an exception from one stops that event
   * reaching the rest and the main delegate.
   */
  private List<MethodVisitor> delegates;

  /**
   * Keyed by object identity of the original label; one map serves all extra delegates, so they
   * all receive the same replacement label.
   */
  private final java.util.IdentityHashMap<Label,Label> labelMapping = new java.util.IdentityHashMap<Label,Label>();

  public MulticastVisitor(MethodVisitor delegate, MethodVisitor... delegates) {
    // ASM5 API level
    super(Opcodes.ASM5, null);
    this.delegate = delegate;
    // With no extra visitors the list is empty, and every event goes straight to the main
    // delegate.
    this.delegates = java.util.Arrays.asList(delegates);
  }

  @Override
  public AnnotationVisitor visitAnnotationDefault() {
    // Annotation visitors from the extra delegates are discarded, so they see the call but none of
    // the annotation's values.
    for (MethodVisitor del : delegates)
      del.visitAnnotationDefault();
    return delegate.visitAnnotationDefault();
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    for (MethodVisitor del : delegates)
      del.visitAnnotation(desc, visible);
    return delegate.visitAnnotation(desc, visible);
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
    for (MethodVisitor del : delegates)
      del.visitParameterAnnotation(parameter, desc, visible);
    return delegate.visitParameterAnnotation(parameter, desc, visible);
  }

  @Override
  public void visitAttribute(Attribute attribute) {
    for (MethodVisitor del : delegates)
      del.visitAttribute(attribute);
    delegate.visitAttribute(attribute);
  }

  @Override
  public void visitCode() {
    for (MethodVisitor del : delegates)
      del.visitCode();
    delegate.visitCode();
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    for (MethodVisitor del : delegates)
      del.visitFrame(type, nLocal, local, nStack, stack);
    delegate.visitFrame(type, nLocal, local, nStack, stack);
  }

  @Override
  public void visitInsn(int opcode) {
    for (MethodVisitor del : delegates)
      del.visitInsn(opcode);
    delegate.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    for (MethodVisitor del : delegates)
      del.visitIntInsn(opcode, operand);
    delegate.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    for (MethodVisitor del : delegates)
      del.visitVarInsn(opcode, var);
    delegate.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    for (MethodVisitor del : delegates)
      del.visitTypeInsn(opcode, type);
    delegate.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    for (MethodVisitor del : delegates)
      del.visitFieldInsn(opcode, owner, name, desc);
    delegate.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    for (MethodVisitor del : delegates)
      del.visitMethodInsn(opcode, owner, name, desc, itf);
    delegate.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  /** Not supported; only the overload with the interface flag is forwarded. */
  @Override
  public void visitMethodInsn(final int opcode, final String owner,
      final String name, final String desc) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    for (MethodVisitor del : delegates)
      del.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    delegate.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    // Extras jump to the replacement label. For a forward branch it is created here, before its
    // target is visited, and the later visitLabel call reuses that same replacement.
    for (MethodVisitor del : delegates)
      del.visitJumpInsn(opcode, mapLabel(label));
    delegate.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(Label label) {
    for (MethodVisitor del : delegates)
      del.visitLabel(mapLabel(label));
    delegate.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    for (MethodVisitor del : delegates)
      del.visitLdcInsn(cst);
    delegate.visitLdcInsn(cst);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    for (MethodVisitor del : delegates)
      del.visitIincInsn(var, increment);
    delegate.visitIincInsn(var, increment);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    // mapLabels builds a new array, so the original labels array reaches the main delegate
    // unchanged.
    for (MethodVisitor del : delegates)
      del.visitTableSwitchInsn(min, max, mapLabel(dflt), mapLabels(labels));
    delegate.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    for (MethodVisitor del : delegates)
      del.visitLookupSwitchInsn(mapLabel(dflt), keys, mapLabels(labels));
    delegate.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    for (MethodVisitor del : delegates)
      del.visitMultiANewArrayInsn(desc, dims);
    delegate.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // Start, end and handler go through the same map as visitLabel, so in the extras' code the
    // block covers the same span.
    for (MethodVisitor del : delegates)
      del.visitTryCatchBlock(mapLabel(start), mapLabel(end), mapLabel(handler), type);
    delegate.visitTryCatchBlock(start, end, handler, type);
  }

  @Override
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    for (MethodVisitor del : delegates)
      del.visitLocalVariable(name, desc, signature, mapLabel(start), mapLabel(end), index);
    delegate.visitLocalVariable(name, desc, signature, start, end, index);
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    for (MethodVisitor del : delegates)
      del.visitLineNumber(line, mapLabel(start));
    delegate.visitLineNumber(line, start);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // Stack and local sizes are passed on unchanged to every visitor.
    for (MethodVisitor del : delegates)
      del.visitMaxs(maxStack, maxLocals);
    delegate.visitMaxs(maxStack, maxLocals);
  }

  @Override
  public void visitEnd() {
    // The label map is not cleared here; it keeps every entry for this visitor's lifetime.
    for (MethodVisitor del : delegates)
      del.visitEnd();
    delegate.visitEnd();
  }

  /**
   * Returns the replacement for this label, creating and storing one on first sight; later calls
   * with the same object return that same replacement.
   */
  private Label mapLabel(final Label label) {
    Label mapped = labelMapping.get(label);
    if (mapped == null) {
      mapped = new Label();
      labelMapping.put(label, mapped);
    }
    return mapped;
  }

  private Label[] mapLabels(final Label[] labels) {
    // Returns a new array with each entry translated, leaving the input array untouched.
    Label[] mapped = new Label[labels.length];
    for (int i = 0; i < labels.length; i++)
      mapped[i] = mapLabel(labels[i]);
    return mapped;
  }
}
