package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A method held in memory: a method visitor that records the events it gets (the code as an
 * {@link InsnList}, try-catch blocks, local variables, maxs, and the method's parameters,
 * annotations and attributes) and replays them with {@link #accept(MethodVisitor)}.
 */
public class CodeBlock extends MethodVisitor {

  public int access;
  public String name;
  public String desc;
  public String signature;
  public List<String> exceptions;
  public InsnList instructions = new InsnList();
  public List<TryCatchBlock> tryCatchBlocks = new ArrayList<TryCatchBlock>();
  public List<LocalVariableInfo> localVariables = new ArrayList<LocalVariableInfo>();
  public int maxStack;
  public int maxLocals;

  /** Events before the code (parameters, annotations, attributes), replayed in their order. */
  private final List<Object[]> header = new ArrayList<Object[]>();

  public CodeBlock() {
    this(Opcodes.ASM9);
  }

  public CodeBlock(int api) {
    super(api);
  }

  public CodeBlock(int access, String name, String desc, String signature, String[] exceptions) {
    this(Opcodes.ASM9, access, name, desc, signature, exceptions);
  }

  public CodeBlock(int api, int access, String name, String desc, String signature, String[] exceptions) {
    super(api);
    this.access = access;
    this.name = name;
    this.desc = desc;
    this.signature = signature;
    this.exceptions = exceptions == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(exceptions));
  }

  // ------------------------------------------------------------------ recording

  @Override
  public void visitParameter(String name, int access) {
    header.add(new Object[] {"parameter", name, access});
  }

  @Override
  public AnnotationVisitor visitAnnotationDefault() {
    AnnotationRecord record = new AnnotationRecord();
    header.add(new Object[] {"default", record});
    return record;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
    AnnotationRecord record = new AnnotationRecord();
    header.add(new Object[] {"annotation", descriptor, visible, record});
    return record;
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    AnnotationRecord record = new AnnotationRecord();
    header.add(new Object[] {"typeAnnotation", typeRef, typePath, descriptor, visible, record});
    return record;
  }

  @Override
  public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
    header.add(new Object[] {"parameterCount", parameterCount, visible});
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
    AnnotationRecord record = new AnnotationRecord();
    header.add(new Object[] {"parameterAnnotation", parameter, descriptor, visible, record});
    return record;
  }

  @Override
  public void visitAttribute(Attribute attribute) {
    header.add(new Object[] {"attribute", attribute});
  }

  @Override
  public void visitCode() {
  }

  @Override
  public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    instructions.add(new FrameInsn(type, numLocal, local == null ? null : labelNodes(local), numStack,
        stack == null ? null : labelNodes(stack)));
  }

  @Override
  public void visitInsn(int opcode) {
    instructions.add(new Insn(opcode));
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    instructions.add(new IntInsn(opcode, operand));
  }

  @Override
  public void visitVarInsn(int opcode, int varIndex) {
    instructions.add(new VarInsn(opcode, varIndex));
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    instructions.add(new TypeInsn(opcode, type));
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    instructions.add(new FieldInsn(opcode, owner, name, descriptor));
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
    instructions.add(new MethodInsn(opcode, owner, name, descriptor, isInterface));
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
      Object... bootstrapMethodArguments) {
    instructions.add(new InvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments));
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    instructions.add(new JumpInsn(opcode, getLabelNode(label)));
  }

  @Override
  public void visitLabel(Label label) {
    instructions.add(getLabelNode(label));
  }

  @Override
  public void visitLdcInsn(Object value) {
    instructions.add(new LdcInsn(value));
  }

  @Override
  public void visitIincInsn(int varIndex, int increment) {
    instructions.add(new IincInsn(varIndex, increment));
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    instructions.add(new TableSwitchInsn(min, max, getLabelNode(dflt), labelNodes(labels)));
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    instructions.add(new LookupSwitchInsn(getLabelNode(dflt), keys, labelNodes(labels)));
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    instructions.add(new MultiANewArrayInsn(descriptor, numDimensions));
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    tryCatchBlocks.add(new TryCatchBlock(getLabelNode(start), getLabelNode(end),
        handler == null ? null : getLabelNode(handler), type));
  }

  @Override
  public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
    localVariables.add(new LocalVariableInfo(name, descriptor, signature, getLabelNode(start), getLabelNode(end), index));
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    instructions.add(new LineInsn(line, getLabelNode(start)));
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    this.maxStack = maxStack;
    this.maxLocals = maxLocals;
  }

  @Override
  public void visitEnd() {
  }

  /**
   * The node of a label: one per label (kept in {@link Label#info}), holding that same label, so
   * that replaying the node visits the original label.
   */
  protected LabelInsn getLabelNode(Label label) {
    if (!(label.info instanceof LabelInsn)) {
      label.info = new LabelInsn(label);
    }
    return (LabelInsn) label.info;
  }

  private LabelInsn[] labelNodes(Label[] labels) {
    LabelInsn[] nodes = new LabelInsn[labels.length];
    for (int i = 0; i < labels.length; i++) {
      nodes[i] = getLabelNode(labels[i]);
    }
    return nodes;
  }

  private Object[] labelNodes(Object[] entries) {
    Object[] nodes = new Object[entries.length];
    for (int i = 0; i < entries.length; i++) {
      Object o = entries[i];
      nodes[i] = o instanceof Label ? getLabelNode((Label) o) : o;
    }
    return nodes;
  }

  // ------------------------------------------------------------------ replay

  /** Visits the whole method with cv.visitMethod(...) and accept(MethodVisitor). */
  public void accept(ClassVisitor cv) {
    String[] exceptionArray = exceptions == null ? null : exceptions.toArray(new String[exceptions.size()]);
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptionArray);
    if (mv != null) {
      accept(mv);
    }
  }

  /** Replays the recorded method to mv, visitEnd included. */
  public void accept(MethodVisitor mv) {
    for (Object[] event : header) {
      String kind = (String) event[0];
      if ("parameter".equals(kind)) {
        mv.visitParameter((String) event[1], (Integer) event[2]);
      } else if ("default".equals(kind)) {
        ((AnnotationRecord) event[1]).accept(mv.visitAnnotationDefault());
      } else if ("annotation".equals(kind)) {
        ((AnnotationRecord) event[3]).accept(mv.visitAnnotation((String) event[1], (Boolean) event[2]));
      } else if ("typeAnnotation".equals(kind)) {
        ((AnnotationRecord) event[5]).accept(mv.visitTypeAnnotation((Integer) event[1], (TypePath) event[2],
            (String) event[3], (Boolean) event[4]));
      } else if ("parameterCount".equals(kind)) {
        mv.visitAnnotableParameterCount((Integer) event[1], (Boolean) event[2]);
      } else if ("parameterAnnotation".equals(kind)) {
        ((AnnotationRecord) event[4]).accept(mv.visitParameterAnnotation((Integer) event[1], (String) event[2],
            (Boolean) event[3]));
      } else {
        mv.visitAttribute((Attribute) event[1]);
      }
    }
    if (instructions.size() > 0) {
      mv.visitCode();
      for (TryCatchBlock block : tryCatchBlocks) {
        block.accept(mv);
      }
      instructions.accept(mv);
      for (LocalVariableInfo local : localVariables) {
        local.accept(mv);
      }
      mv.visitMaxs(maxStack, maxLocals);
    }
    mv.visitEnd();
  }

  /** The events of one annotation (values, nested annotations and arrays), replayed in order. */
  static final class AnnotationRecord implements AnnotationVisitor {
    private final List<Object[]> events = new ArrayList<Object[]>();

    public void visit(String name, Object value) {
      events.add(new Object[] {"value", name, value});
    }

    public void visitEnum(String name, String desc, String value) {
      events.add(new Object[] {"enum", name, desc, value});
    }

    public AnnotationVisitor visitAnnotation(String name, String desc) {
      AnnotationRecord nested = new AnnotationRecord();
      events.add(new Object[] {"annotation", name, desc, nested});
      return nested;
    }

    public AnnotationVisitor visitArray(String name) {
      AnnotationRecord nested = new AnnotationRecord();
      events.add(new Object[] {"array", name, nested});
      return nested;
    }

    public void visitEnd() {
    }

    void accept(AnnotationVisitor av) {
      if (av == null) {
        return;
      }
      for (Object[] event : events) {
        String kind = (String) event[0];
        if ("value".equals(kind)) {
          av.visit((String) event[1], event[2]);
        } else if ("enum".equals(kind)) {
          av.visitEnum((String) event[1], (String) event[2], (String) event[3]);
        } else if ("annotation".equals(kind)) {
          ((AnnotationRecord) event[3]).accept(av.visitAnnotation((String) event[1], (String) event[2]));
        } else {
          ((AnnotationRecord) event[2]).accept(av.visitArray((String) event[1]));
        }
      }
      av.visitEnd();
    }
  }
}
