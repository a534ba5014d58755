package com.talnolio.javarebel;

/**
 * Visits the parts of one method in order: parameters, annotations and attributes, then, for a
 * method with code, visitCode, the instructions, labels, try-catch blocks and debug entries,
 * visitMaxs, and at last visitEnd. Each call goes on to the delegate mv when there is one.
 */
public abstract class MethodVisitor {

  protected final int api;

  protected MethodVisitor mv;

  public MethodVisitor(int api) {
    this(api, null);
  }

  public MethodVisitor(int api, MethodVisitor methodVisitor) {
    this.api = api;
    this.mv = methodVisitor;
  }

  public MethodVisitor getDelegate() {
    return mv;
  }

  public void visitParameter(String name, int access) {
    if (mv != null) {
      mv.visitParameter(name, access);
    }
  }

  public AnnotationVisitor visitAnnotationDefault() {
    return mv == null ? null : mv.visitAnnotationDefault();
  }

  public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
    return mv == null ? null : mv.visitAnnotation(descriptor, visible);
  }

  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    return mv == null ? null : mv.visitTypeAnnotation(typeRef, typePath, descriptor, visible);
  }

  public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
    if (mv != null) {
      mv.visitAnnotableParameterCount(parameterCount, visible);
    }
  }

  public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
    return mv == null ? null : mv.visitParameterAnnotation(parameter, descriptor, visible);
  }

  public void visitAttribute(Attribute attribute) {
    if (mv != null) {
      mv.visitAttribute(attribute);
    }
  }

  public void visitCode() {
    if (mv != null) {
      mv.visitCode();
    }
  }

  /**
   * type is one of Opcodes.F_NEW, F_FULL, F_APPEND, F_CHOP, F_SAME, F_SAME1. The local and stack
   * entries are Opcodes.TOP..UNINITIALIZED_THIS, internal names, or the Label of the NEW
   * instruction of an uninitialized object.
   */
  public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    if (mv != null) {
      mv.visitFrame(type, numLocal, local, numStack, stack);
    }
  }

  public void visitInsn(int opcode) {
    if (mv != null) {
      mv.visitInsn(opcode);
    }
  }

  public void visitIntInsn(int opcode, int operand) {
    if (mv != null) {
      mv.visitIntInsn(opcode, operand);
    }
  }

  public void visitVarInsn(int opcode, int varIndex) {
    if (mv != null) {
      mv.visitVarInsn(opcode, varIndex);
    }
  }

  public void visitTypeInsn(int opcode, String type) {
    if (mv != null) {
      mv.visitTypeInsn(opcode, type);
    }
  }

  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    if (mv != null) {
      mv.visitFieldInsn(opcode, owner, name, descriptor);
    }
  }

  /**
   * Marks a call of the older form on its way to the newer one, so that a visitor of an api below
   * ASM5, which overrides only the older form, gets each call once.
   */
  private static final int SOURCE_DEPRECATED = 0x100;

  /**
   * The older form: the owner is taken for an interface exactly when the opcode is
   * INVOKEINTERFACE.
   */
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor) {
    int opcodeAndSource = opcode | (api < Opcodes.ASM5 ? SOURCE_DEPRECATED : 0);
    visitMethodInsn(opcodeAndSource, owner, name, descriptor, opcode == Opcodes.INVOKEINTERFACE);
  }

  public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
    if (api < Opcodes.ASM5 && (opcode & SOURCE_DEPRECATED) == 0) {
      if (isInterface != (opcode == Opcodes.INVOKEINTERFACE)) {
        throw new UnsupportedOperationException("INVOKESPECIAL/STATIC on interfaces requires ASM5");
      }
      visitMethodInsn(opcode, owner, name, descriptor);
      return;
    }
    if (mv != null) {
      mv.visitMethodInsn(opcode & ~SOURCE_DEPRECATED, owner, name, descriptor, isInterface);
    }
  }

  public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
                                     Object... bootstrapMethodArguments) {
    if (mv != null) {
      mv.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
    }
  }

  public void visitJumpInsn(int opcode, Label label) {
    if (mv != null) {
      mv.visitJumpInsn(opcode, label);
    }
  }

  public void visitLabel(Label label) {
    if (mv != null) {
      mv.visitLabel(label);
    }
  }

  public void visitLdcInsn(Object value) {
    if (mv != null) {
      mv.visitLdcInsn(value);
    }
  }

  public void visitIincInsn(int varIndex, int increment) {
    if (mv != null) {
      mv.visitIincInsn(varIndex, increment);
    }
  }

  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    if (mv != null) {
      mv.visitTableSwitchInsn(min, max, dflt, labels);
    }
  }

  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    if (mv != null) {
      mv.visitLookupSwitchInsn(dflt, keys, labels);
    }
  }

  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    if (mv != null) {
      mv.visitMultiANewArrayInsn(descriptor, numDimensions);
    }
  }

  public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    return mv == null ? null : mv.visitInsnAnnotation(typeRef, typePath, descriptor, visible);
  }

  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    if (mv != null) {
      mv.visitTryCatchBlock(start, end, handler, type);
    }
  }

  public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    return mv == null ? null : mv.visitTryCatchAnnotation(typeRef, typePath, descriptor, visible);
  }

  public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
    if (mv != null) {
      mv.visitLocalVariable(name, descriptor, signature, start, end, index);
    }
  }

  public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end,
                                                        int[] index, String descriptor, boolean visible) {
    return mv == null ? null
        : mv.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, descriptor, visible);
  }

  public void visitLineNumber(int line, Label start) {
    if (mv != null) {
      mv.visitLineNumber(line, start);
    }
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    if (mv != null) {
      mv.visitMaxs(maxStack, maxLocals);
    }
  }

  public void visitEnd() {
    if (mv != null) {
      mv.visitEnd();
    }
  }
}
