package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.commons.AnalyzerAdapter;

/**
 * A method visitor that keeps the frame types (locals and stack, in stack map frame form:
 * Opcodes.TOP/INTEGER/FLOAT/LONG/DOUBLE/NULL/UNINITIALIZED_THIS, internal names, or the Label of
 * the NEW of an uninitialized value) before the next instruction, and passes the events on to
 * mv. {@link #locals} and {@link #stack} are null where the code is unreachable (after a jump,
 * return or throw until the next frame). The types are computed by the class-file library's
 * analyzer adapter; the method must be visited with expanded frames.
 */
public class FrameTrackingAdapter extends MethodVisitor {

  public List<Object> locals;
  public List<Object> stack;

  private final AnalyzerAdapter analyzer;
  private final Map<org.objectweb.asm.Label, Label> labels;

  public FrameTrackingAdapter(int api, String owner, int access, String name, String desc, MethodVisitor mv) {
    this(api, owner, access, name, desc, mv, new IdentityHashMap<org.objectweb.asm.Label, Label>());
  }

  private FrameTrackingAdapter(int api, String owner, int access, String name, String desc, MethodVisitor mv,
      Map<org.objectweb.asm.Label, Label> labels) {
    this(api, new AnalyzerAdapter(owner, access, name, desc,
        mv == null ? null : new ClassFileBridge.MethodIn(mv, labels)), labels);
  }

  private FrameTrackingAdapter(int api, AnalyzerAdapter analyzer, Map<org.objectweb.asm.Label, Label> labels) {
    super(api, new ClassFileBridge.MethodOut(analyzer, labels));
    this.analyzer = analyzer;
    this.labels = labels;
    update();
  }

  private void update() {
    locals = ours(analyzer.locals);
    stack = ours(analyzer.stack);
  }

  private List<Object> ours(List<Object> types) {
    if (types == null) {
      return null;
    }
    List<Object> result = new ArrayList<Object>(types.size());
    for (Object type : types) {
      result.add(type instanceof org.objectweb.asm.Label ? labels.get(type) : type);
    }
    return result;
  }

  @Override
  public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    super.visitFrame(type, numLocal, local, numStack, stack);
    update();
  }

  @Override
  public void visitInsn(int opcode) {
    super.visitInsn(opcode);
    update();
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    super.visitIntInsn(opcode, operand);
    update();
  }

  @Override
  public void visitVarInsn(int opcode, int varIndex) {
    super.visitVarInsn(opcode, varIndex);
    update();
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    super.visitTypeInsn(opcode, type);
    update();
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    super.visitFieldInsn(opcode, owner, name, descriptor);
    update();
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    update();
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
      Object... bootstrapMethodArguments) {
    super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
    update();
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    super.visitJumpInsn(opcode, label);
    update();
  }

  @Override
  public void visitLabel(Label label) {
    super.visitLabel(label);
    update();
  }

  @Override
  public void visitLdcInsn(Object value) {
    super.visitLdcInsn(value);
    update();
  }

  @Override
  public void visitIincInsn(int varIndex, int increment) {
    super.visitIincInsn(varIndex, increment);
    update();
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    super.visitTableSwitchInsn(min, max, dflt, labels);
    update();
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    super.visitLookupSwitchInsn(dflt, keys, labels);
    update();
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    super.visitMultiANewArrayInsn(descriptor, numDimensions);
    update();
  }
}
