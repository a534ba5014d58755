package com.talnolio.javarebel;

/**
 * A method visitor that passes each event on with the types, descriptors, signatures, constants
 * and member names mapped by its NameRemapper. Subclasses that call mv directly skip the mapping.
 */
public class MethodVisitorBase extends MethodVisitor {

  protected final NameRemapper remapper;

  public MethodVisitorBase(MethodVisitor mv, NameRemapper remapper) {
    this(Opcodes.ASM9, mv, remapper);
  }

  public MethodVisitorBase(int api, MethodVisitor mv, NameRemapper remapper) {
    super(api, mv);
    this.remapper = remapper;
  }

  public AnnotationVisitor visitAnnotationDefault() {
    return mapAnnotation(super.visitAnnotationDefault());
  }

  public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
    return mapAnnotation(super.visitAnnotation(remapper.mapDesc(descriptor), visible));
  }

  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    return mapAnnotation(super.visitTypeAnnotation(typeRef, typePath, remapper.mapDesc(descriptor), visible));
  }

  public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
    return mapAnnotation(super.visitParameterAnnotation(parameter, remapper.mapDesc(descriptor), visible));
  }

  public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    return mapAnnotation(super.visitInsnAnnotation(typeRef, typePath, remapper.mapDesc(descriptor), visible));
  }

  public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String descriptor,
                                                   boolean visible) {
    return mapAnnotation(super.visitTryCatchAnnotation(typeRef, typePath, remapper.mapDesc(descriptor), visible));
  }

  public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end,
                                                        int[] index, String descriptor, boolean visible) {
    return mapAnnotation(super.visitLocalVariableAnnotation(typeRef, typePath, start, end, index,
        remapper.mapDesc(descriptor), visible));
  }

  private AnnotationVisitor mapAnnotation(final AnnotationVisitor av) {
    return av == null ? null : new AnnotationVisitorBase(Opcodes.ASM9, av) {
      public void visit(String name, Object value) {
        super.visit(name, remapper.mapValue(value));
      }

      public void visitEnum(String name, String descriptor, String value) {
        super.visitEnum(name, remapper.mapDesc(descriptor), value);
      }

      public AnnotationVisitor visitAnnotation(String name, String descriptor) {
        return mapAnnotation(super.visitAnnotation(name, remapper.mapDesc(descriptor)));
      }

      public AnnotationVisitor visitArray(String name) {
        return mapAnnotation(super.visitArray(name));
      }
    };
  }

  public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    super.visitFrame(type, numLocal, mapFrameEntries(numLocal, local), numStack, mapFrameEntries(numStack, stack));
  }

  private Object[] mapFrameEntries(int count, Object[] entries) {
    if (entries == null) {
      return null;
    }
    Object[] result = entries;
    for (int i = 0; i < count; i++) {
      if (entries[i] instanceof String) {
        if (result == entries) {
          result = entries.clone();
        }
        result[i] = remapper.mapType((String) entries[i]);
      }
    }
    return result;
  }

  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    super.visitFieldInsn(opcode, remapper.mapType(owner), remapper.mapFieldName(owner, name, descriptor),
        remapper.mapDesc(descriptor));
  }

  public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
    if (api < Opcodes.ASM5 && (opcode & 0x100) == 0) {
      // an older api visitor: the base class brings the call back here in the older form's wake
      super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
      return;
    }
    super.visitMethodInsn(opcode, remapper.mapType(owner), remapper.mapMethodName(owner, name, descriptor),
        remapper.mapMethodDesc(descriptor), isInterface);
  }

  public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
                                     Object... bootstrapMethodArguments) {
    Object[] arguments = new Object[bootstrapMethodArguments.length];
    for (int i = 0; i < arguments.length; i++) {
      arguments[i] = remapper.mapValue(bootstrapMethodArguments[i]);
    }
    super.visitInvokeDynamicInsn(remapper.mapInvokeDynamicMethodName(name, descriptor),
        remapper.mapMethodDesc(descriptor), (Handle) remapper.mapValue(bootstrapMethodHandle), arguments);
  }

  public void visitTypeInsn(int opcode, String type) {
    super.visitTypeInsn(opcode, remapper.mapType(type));
  }

  public void visitLdcInsn(Object value) {
    super.visitLdcInsn(remapper.mapValue(value));
  }

  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    super.visitMultiANewArrayInsn(remapper.mapDesc(descriptor), numDimensions);
  }

  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    super.visitTryCatchBlock(start, end, handler, type == null ? null : remapper.mapType(type));
  }

  public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end,
                                 int index) {
    super.visitLocalVariable(name, remapper.mapDesc(descriptor), remapper.mapSignature(signature, true), start,
        end, index);
  }
}
