/*
 * Fans one stream of method visit events out to several visitors. Each call goes first, in list
 * order, to every secondary visitor and then to the delegate. The delegate gets the original
 * arguments, and its result is what the caller receives. Labels are the exception: secondary
 * visitors get replacement labels from a shared map. So each original label becomes one new label,
 * and all secondary visitors see that same label, whether it appears in a jump, a switch, a frame,
 * a try-catch block or debug info.
 */
package com.talnolio.javarebel;

import java.util.List;

public class DelegatingMethodVisitor extends MethodVisitor {
  /**
   * Receives each event last, with unmapped arguments, and supplies every return value.
   */
  private MethodVisitor delegate;
  /**
   * Fixed-size list backed by the constructor's varargs array; its order is the order in which the
   * secondary visitors are called.
   */
  private List<MethodVisitor> visitors;

  /**
   * Maps each original label to its replacement. It is filled lazily by mapLabel and kept for the
   * life of this visitor, so a label seen first in a forward jump and later in visitLabel maps to
   * the same replacement.
   */
  private final java.util.Map<Label, Label> labelMap = new java.util.HashMap<Label, Label>();

  public DelegatingMethodVisitor(MethodVisitor delegate, MethodVisitor... visitors) {
    super(327680, null); // ASM5 API level
    this.delegate = delegate;
    this.visitors = java.util.Arrays.asList(visitors);
  }

  @Override
  public AnnotationVisitor visitAnnotationDefault() {
    for (MethodVisitor visitor : visitors) {
      visitor.visitAnnotationDefault();
    }

    // The annotation visitors returned by the secondary visitors are discarded, so annotation
    // values reach the delegate alone.
    return delegate.visitAnnotationDefault();
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitAnnotation(desc, visible);
    }

    return delegate.visitAnnotation(desc, visible);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc,
      boolean visible) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitTypeAnnotation(typeRef, typePath, desc, visible);
    }

    return delegate.visitTypeAnnotation(typeRef, typePath, desc, visible);
  }

  @Override
  public void visitParameter(String name, int access) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitParameter(name, access);
    }

    delegate.visitParameter(name, access);
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitParameterAnnotation(parameter, desc, visible);
    }

    return delegate.visitParameterAnnotation(parameter, desc, visible);
  }

  @Override
  public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String desc,
      boolean visible) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitInsnAnnotation(typeRef, typePath, desc, visible);
    }

    return delegate.visitInsnAnnotation(typeRef, typePath, desc, visible);
  }

  @Override
  public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath,
      Label[] start, Label[] end, int[] index, String desc, boolean visible) {
    for (MethodVisitor visitor : visitors) {
      // The start and end labels are mapped for secondary visitors, and each call builds fresh
      // arrays; index and the delegate's arrays stay as given.
      visitor.visitLocalVariableAnnotation(typeRef, typePath, mapLabels(start), mapLabels(end),
          index, desc, visible);
    }

    return delegate.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, desc,
        visible);
  }

  public void visitAttribute(Attribute attribute) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitAttribute(attribute);
    }

    delegate.visitAttribute(attribute);
  }

  public void visitCode() {
    for (MethodVisitor visitor : visitors) {
      visitor.visitCode();
    }

    delegate.visitCode();
  }

  public void visitFrame(int type, int nLocal, Object[] local, int nStack,
      Object[] stack) {
    for (MethodVisitor visitor : visitors) {
      // mapFrameTypes returns a copy, so the delegate below still sees the caller's unchanged
      // arrays. nLocal and nStack need no change because mapping keeps array length.
      visitor.visitFrame(type, nLocal, mapFrameTypes(local), nStack, mapFrameTypes(stack));
    }

    delegate.visitFrame(type, nLocal, local, nStack, stack);
  }

  public void visitInsn(int opcode) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitInsn(opcode);
    }

    delegate.visitInsn(opcode);
  }

  public void visitIntInsn(int opcode, int operand) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitIntInsn(opcode, operand);
    }

    delegate.visitIntInsn(opcode, operand);
  }

  public void visitVarInsn(int opcode, int var) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitVarInsn(opcode, var);
    }

    delegate.visitVarInsn(opcode, var);
  }

  public void visitTypeInsn(int opcode, String type) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitTypeInsn(opcode, type);
    }

    delegate.visitTypeInsn(opcode, type);
  }

  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitFieldInsn(opcode, owner, name, desc);
    }

    delegate.visitFieldInsn(opcode, owner, name, desc);
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    delegate.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // The four-argument form, without the interface flag, is not forwarded and throws
    // UnsupportedOperationException; callers must use the five-argument overload.
    throw new UnsupportedOperationException();
  }

  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    delegate.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  public void visitJumpInsn(int opcode, Label label) {
    for (MethodVisitor visitor : visitors) {
      // Example: visitJumpInsn(GOTO, L) before visitLabel(L) creates L' here, and the later
      // visitLabel(L) finds the same L' in labelMap, so the secondary visitors' jump target
      // resolves.
      visitor.visitJumpInsn(opcode, mapLabel(label));
    }

    delegate.visitJumpInsn(opcode, label);
  }

  public void visitLabel(Label label) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitLabel(mapLabel(label));
    }

    delegate.visitLabel(label);
  }

  public void visitLdcInsn(Object cst) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitLdcInsn(cst);
    }

    delegate.visitLdcInsn(cst);
  }

  public void visitIincInsn(int var, int increment) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitIincInsn(var, increment);
    }

    delegate.visitIincInsn(var, increment);
  }

  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    for (MethodVisitor visitor : visitors) {
      // The default label and each case label go through the same map; min, max and case order are
      // unchanged.
      visitor.visitTableSwitchInsn(min, max, mapLabel(dflt), mapLabels(labels));
    }

    delegate.visitTableSwitchInsn(min, max, dflt, labels);
  }

  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitLookupSwitchInsn(mapLabel(dflt), keys, mapLabels(labels));
    }

    delegate.visitLookupSwitchInsn(dflt, keys, labels);
  }

  public void visitMultiANewArrayInsn(String desc, int dims) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitMultiANewArrayInsn(desc, dims);
    }

    delegate.visitMultiANewArrayInsn(desc, dims);
  }

  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    for (MethodVisitor visitor : visitors) {
      // All three labels are mapped, so they match the labels the secondary visitors receive from
      // visitLabel for the same originals.
      visitor.visitTryCatchBlock(mapLabel(start), mapLabel(end), mapLabel(handler), type);
    }

    delegate.visitTryCatchBlock(start, end, handler, type);
  }

  public void visitLocalVariable(String name, String desc,
      String signature, Label start, Label end, int index) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitLocalVariable(name, desc, signature, mapLabel(start), mapLabel(end), index);
    }

    delegate.visitLocalVariable(name, desc, signature, start, end, index);
  }

  public void visitLineNumber(int line, Label start) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitLineNumber(line, mapLabel(start));
    }

    delegate.visitLineNumber(line, start);
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    for (MethodVisitor visitor : visitors) {
      visitor.visitMaxs(maxStack, maxLocals);
    }

    delegate.visitMaxs(maxStack, maxLocals);
  }

  public void visitEnd() {
    for (MethodVisitor visitor : visitors) {
      visitor.visitEnd();
    }

    delegate.visitEnd();
  }

  /**
   * Returns the replacement for an original label, creating and recording a new Label the first
   * time that original is seen. Later calls with it return the same replacement, shared by every
   * secondary visitor.
   */
  private Label mapLabel(Label label) {
    Label mapped = labelMap.get(label);

    if (mapped == null) {
      mapped = new Label();
      labelMap.put(label, mapped);
    }

    return mapped;
  }

  /**
   * Replaces frame entries that are labels through mapLabel and keeps all other entries as they
   * are. It works on a clone, so the caller's array, which the delegate also receives, is not
   * changed. A null array stays null.
   */
  private Object[] mapFrameTypes(Object[] types) {
    if (types == null) {
      return null;
    }

    Object[] mapped = types.clone();

    for (int i = 0; i < mapped.length; i++) {
      if (mapped[i] instanceof Label) {
        mapped[i] = mapLabel((Label) mapped[i]);
      }
    }

    return mapped;
  }

  /**
   * Builds a new array of the same length with each label mapped. Unlike mapFrameTypes it has no
   * null check, so the array must be non-null.
   */
  private Label[] mapLabels(Label[] labels) {
    Label[] mapped = new Label[labels.length];

    for (int i = 0; i < labels.length; i++) {
      mapped[i] = mapLabel(labels[i]);
    }

    return mapped;
  }
}
