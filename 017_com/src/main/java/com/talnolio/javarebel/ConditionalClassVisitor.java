package com.talnolio.javarebel;

/**
 * Forwards method code to the wrapped emitter only when enabled. The start callback runs once
 * after finishVisit, and the end callback runs once before the max values are flushed.
 */
public class ConditionalClassVisitor extends MethodAdapter {
  
  final private VisitorCallback startCallback;
  final private VisitorCallback endCallback;
  final private boolean enabled;
  boolean visited = false;
  boolean finished = false;
  /**
   * These starting values are what get flushed when disabled, because setMaxValues then ignores
   * its input.
   */
  private int maxStack = 1;
  private int maxLocals = 0;
  
  public ConditionalClassVisitor(final MethodVisitor mv, final boolean enabled, final VisitorCallback startCallback, final VisitorCallback endCallback) {
    super(mv);
    this.enabled = enabled;
    this.startCallback = startCallback;
    this.endCallback = endCallback;
  }
  
  public AnnotationVisitor addAnnotation(String desc, boolean visible) {
    return super.addAnnotation(desc, visible);
  }
  
  public AnnotationVisitor createFrame() {
    return super.createFrame();
  }
  
  public AnnotationVisitor addParameterAnnotation(final int parameter, final String desc, final boolean visible) {
    return super.addParameterAnnotation(parameter,desc,visible);
  }
  
  public void addAttribute(final Attribute attribute) {
    super.addAttribute(attribute);
  }

  public void addLocalVariable(final String name, final String desc, final String signature, final Label start, final Label end, final int index) {
    // Local variable entries are dropped when disabled, just like the code they would describe.
    if (enabled) super.addLocalVariable(name, desc, signature, start, end, index);
  }
  
  /**
   * Setting visited stops notifyCallbacks from running the start callback a second time.
   */
  public void finishVisit() {
    super.finishVisit();
    visited = true;
    if (startCallback != null) {
      startCallback.accept(this.mv);
    }
  }
  
  @Override  
  public void setMaxValues(final int stack, final int locals) {
    if (enabled) {
      // keep the largest values seen, they are passed on in flushMaxValues
      maxStack = Math.max(maxStack, stack);
      maxLocals = Math.max(maxLocals, locals);
    }
  }
  
  /**
   * Callbacks run before super.setMaxValues, so anything they emit goes out ahead of the max
   * values.
   */
  public void flushMaxValues() {
    notifyCallbacks();
    super.setMaxValues(maxStack, maxLocals);
    super.flushMaxValues();
  }
  
  /**
   * Runs at most once. If finishVisit never came, it calls super.finishVisit itself, so the start
   * callback always runs before the end callback.
   */
  private void notifyCallbacks() {
    if (finished) return;
    if (!visited && startCallback != null) {
      // the start callback has not run yet
      super.finishVisit();
      startCallback.accept(this.mv);
    }
    if (endCallback != null) {
      endCallback.accept(this.mv);
    }
    finished = true;
  }

  @Override
  public void addMemberInsn(final int opcode, final String owner, final String name, final String desc) {
    if (enabled) super.addMemberInsn(opcode, owner, name, desc);
  }

  @Override
  public void addFrame(final int type, final int nLocal, final Object[] local, final int nStack, final Object[] stack) {
    if (enabled) super.addFrame(type, nLocal, local, nStack, stack);
  }
    
  @Override
  public void addIincInsn(final int var, final int increment) {
    if (enabled) super.addIincInsn(var, increment);
  }

  @Override
  public void addSimpleInsn(final int opcode) {
    if (enabled) super.addSimpleInsn(opcode);
  }

  @Override
  public void addIntInsn(final int opcode, final int operand) {
    if (enabled) super.addIntInsn(opcode, operand);
  }
  
  @Override
  public void addVarInsn(final int opcode, final Label var) {
    if (enabled) super.addVarInsn(opcode, var);
  }

  @Override
  public void addLabel(final Label label) {
    if (enabled) super.addLabel(label);
  }

  @Override
  public void addConstant(final Object constant) {
    if (enabled) super.addConstant(constant);
  }

  @Override
  public void addJumpInsn(final int opcode, final Label label) {
    if (enabled) super.addJumpInsn(opcode, label);
  }

  @Override
  public void addSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    if (enabled) super.addSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void addMemberInsnItf(int opcode, String owner, String name, String desc, boolean itf) {
    if (enabled) super.addMemberInsnItf(opcode, owner, name, desc, itf);
  }

  /**
   * Always throws, even when disabled.
   */
  @Override
  public void unsupportedInvokeDynamic(int opcode, String owner, String name, String desc) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void addTypeInsn(String type, int opcode) {
    if (enabled) super.addTypeInsn(type, opcode);
  }

  @Override
  public void addTryCatch(int min, int max, Label dflt, Label[] labels) {
    if (enabled) super.addTryCatch(min, max, dflt, labels);
  }

  @Override
  public void addTryCatchBlock(Label start, Label end, Label handler, String type) {
    if (enabled) super.addTryCatchBlock(start, end, handler, type);
  }

  @Override
  public void addLdcString(int opcode, String value) {
    if (enabled) super.addLdcString(opcode, value);
  }

  @Override
  public void addMultiArrayInsn(int opcode, int dims) {
    if (enabled) super.addMultiArrayInsn(opcode, dims);
  }

  @Override
  public void addBootstrapCall(String name, String desc, Handle bootstrapHandle, Object[] args) {
    if (enabled) super.addBootstrapCall(name, desc, bootstrapHandle, args);
  }

  @Override
  public void addNewArrayInsn(String type, int dims) {
    if (enabled) super.addNewArrayInsn(type, dims);
  }

  @Override
  public AnnotationVisitor addPlainAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return super.addPlainAnnotation(typeRef, typePath,desc,visible);
  }

  @Override
    public AnnotationVisitor addFilteredAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    // When disabled this returns null instead of a visitor, so the annotation is dropped.
    if (enabled) return super.addFilteredAnnotation(typeRef, typePath, desc,visible);
    return null;
  }

  @Override
    public AnnotationVisitor addTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    if (enabled) return super.addTypeAnnotation(typeRef, typePath, desc,visible);
    return null;
  }

  @Override
  public AnnotationVisitor addLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end, int[] index, String desc, boolean visible) {
    if (enabled) return super.addLocalVariableAnnotation(typeRef , typePath , start , end , index , desc , visible);
    return null;
  }

}
