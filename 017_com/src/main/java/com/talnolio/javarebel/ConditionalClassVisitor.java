/*
 * Wraps a method visitor so that a start callback and an end callback can write extra code into a
 * method, while the enabled flag either passes the method's own body through or drops it. The
 * start callback runs just after visitCode and the end callback runs in visitEnd. When disabled,
 * every instruction, frame, label, line number, try-catch block and local variable is swallowed,
 * so the body holds callback output alone. Method, parameter and type annotations still pass
 * through whatever the flag.
 */
package com.talnolio.javarebel;

public class ConditionalClassVisitor extends MethodAdapter {
  
  final private VisitorCallback startCallback;
  final private VisitorCallback endCallback;
  final private boolean enabled;
  /**
   * Set by visitCode, so notifyCallbacks can tell whether it still has to open the code section
   * and run the start callback itself.
   */
  boolean visited = false;
  /**
   * Makes notifyCallbacks a one-shot, so callback code is never emitted twice even if visitEnd is
   * called again.
   */
  boolean finished = false;
  /**
   * These starting values only grow, and they are what visitEnd passes on when disabled: (1, 0).
   */
  private int maxStack = 1;
  private int maxLocals = 0;
  
  public ConditionalClassVisitor(final MethodVisitor mv, final boolean enabled, final VisitorCallback startCallback, final VisitorCallback endCallback) {
    super(mv);
    this.enabled = enabled;
    this.startCallback = startCallback;
    this.endCallback = endCallback;
  }
  
  /**
   * Left ungated so the method keeps its annotations even when its body is replaced.
   */
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return super.visitAnnotation(desc, visible);
  }
  
  public AnnotationVisitor visitAnnotationDefault() {
    return super.visitAnnotationDefault();
  }
  
  public AnnotationVisitor visitParameterAnnotation(final int parameter, final String desc, final boolean visible) {
    return super.visitParameterAnnotation(parameter,desc,visible);
  }
  
  public void visitAttribute(final Attribute attribute) {
    super.visitAttribute(attribute);
  }

  public void visitLocalVariable(final String name, final String desc, final String signature, final Label start, final Label end, final int index) {
    // Gated like the labels it refers to, which are also dropped when disabled.
    if (enabled) super.visitLocalVariable(name, desc, signature, start, end, index);
  }
  
  public void visitCode() {
    super.visitCode();
    visited = true;
    if (startCallback != null) {
      // Callbacks get the wrapped visitor, not this one, so their instructions bypass the enabled
      // gate and are written even when the original body is dropped.
      startCallback.accept(this.mv);
    }
  }
  
  /**
   * Held back instead of forwarded, because the end callback still writes code in visitEnd.
   * Example: the original (4, 3) is kept as (4, 3) when enabled, while a disabled visitor ignores
   * it and keeps (1, 0).
   */
  @Override  
  public void visitMaxs(final int stack, final int locals) {
    if (enabled) {
      // keep the largest values seen, they are passed on in flushMaxValues
      maxStack = Math.max(maxStack, stack);
      maxLocals = Math.max(maxLocals, locals);
    }
  }
  
  public void visitEnd() {
    // Callback code must come before visitMaxs, which ends the code section, and visitEnd, which
    // ends the method.
    notifyCallbacks();
    super.visitMaxs(maxStack, maxLocals);
    super.visitEnd();
  }
  
  private void notifyCallbacks() {
    if (finished) return;
    // Reached when visitCode never came, as for a method with no code, so the code section is
    // opened here first. With a null start callback it is not opened, and the end callback writes
    // into the visitor as it stands.
    if (!visited && startCallback != null) {
      // the start callback has not run yet
      super.visitCode();
      startCallback.accept(this.mv);
    }
    if (endCallback != null) {
      endCallback.accept(this.mv);
    }
    finished = true;
  }

  @Override
  public void visitFieldInsn(final int opcode, final String owner, final String name, final String desc) {
    if (enabled) super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitFrame(final int type, final int nLocal, final Object[] local, final int nStack, final Object[] stack) {
    if (enabled) super.visitFrame(type, nLocal, local, nStack, stack);
  }
    
  @Override
  public void visitIincInsn(final int var, final int increment) {
    if (enabled) super.visitIincInsn(var, increment);
  }

  @Override
  public void visitInsn(final int opcode) {
    if (enabled) super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(final int opcode, final int operand) {
    if (enabled) super.visitIntInsn(opcode, operand);
  }
  
  @Override
  public void visitLineNumber(final int opcode, final Label var) {
    if (enabled) super.visitLineNumber(opcode, var);
  }

  @Override
  public void visitLabel(final Label label) {
    if (enabled) super.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(final Object constant) {
    if (enabled) super.visitLdcInsn(constant);
  }

  @Override
  public void visitJumpInsn(final int opcode, final Label label) {
    if (enabled) super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    if (enabled) super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (enabled) super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  public void unsupportedInvokeDynamic(int opcode, String owner, String name, String desc) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void visitParameter(String type, int opcode) {
    if (enabled) super.visitParameter(type, opcode);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
    if (enabled) super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    if (enabled) super.visitTryCatchBlock(start, end, handler, type);
  }

  @Override
  public void visitTypeInsn(int opcode, String value) {
    if (enabled) super.visitTypeInsn(opcode, value);
  }

  @Override
  public void visitVarInsn(int opcode, int dims) {
    if (enabled) super.visitVarInsn(opcode, dims);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bootstrapHandle, Object[] args) {
    if (enabled) super.visitInvokeDynamicInsn(name, desc, bootstrapHandle, args);
  }

  @Override
  public void visitMultiANewArrayInsn(String type, int dims) {
    if (enabled) super.visitMultiANewArrayInsn(type, dims);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return super.visitTypeAnnotation(typeRef, typePath,desc,visible);
  }

  @Override
    public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    // Returning null makes ASM's reader skip the annotation's contents, matching the dropped
    // instruction it belongs to.
    if (enabled) return super.visitInsnAnnotation(typeRef, typePath, desc,visible);
    return null;
  }

  @Override
    public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    if (enabled) return super.visitTryCatchAnnotation(typeRef, typePath, desc,visible);
    return null;
  }

  @Override
  public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end, int[] index, String desc, boolean visible) {
    if (enabled) return super.visitLocalVariableAnnotation(typeRef , typePath , start , end , index , desc , visible);
    return null;
  }

}
