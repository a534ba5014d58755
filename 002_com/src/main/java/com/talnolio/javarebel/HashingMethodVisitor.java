/*
 * Passes each method event to the next visitor after writing a chosen part of it into a shared
 * HashBuilder, so two methods hash the same only when the hashed parts match in the same order.
 * Annotations of every kind are wrapped so their values are hashed as well. Labels never reach the
 * hash, so jumps, switches and try blocks add only their opcodes, keys or types. Line numbers,
 * local variable debug data, frame counts and max stack and locals are hashed, so a method that
 * only moved to other lines still gets a new hash.
 */
package com.talnolio.javarebel;

import java.util.Arrays;

public class HashingMethodVisitor extends MethodVisitor {

  private final HashBuilder hasher;

  public HashingMethodVisitor(MethodVisitor visitor, HashBuilder hb) {
    super(Opcodes.ASM9, visitor);
    this.hasher = hb;
  }

  @Override
  public void visitParameter(String name, int access) {
    // writeStrings writes a null name as a single 0 byte through writeString.
    hasher.writeStrings(name);
    hasher.writeInt(access);
    super.visitParameter(name, access);
  }

  @Override
  public AnnotationVisitor visitAnnotationDefault() {
    // The annotation default adds nothing by itself here, and its values reach the hash only
    // through the wrapper.
    return new AnnotationHashWrapper(super.visitAnnotationDefault(), hasher);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
    hasher.writeString(descriptor);
    hasher.writeBoolean(visible);
    return new AnnotationHashWrapper(super.visitAnnotation(descriptor, visible), hasher);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef,
                                               TypePath typePath,
                                               String descriptor,
                                               boolean visible) {
    hasher.writeInt(typeRef);
    hasher.writeStrings(
            describe(typePath),
            descriptor
    );
    hasher.writeBoolean(visible);
    return new AnnotationHashWrapper(super.visitTypeAnnotation(typeRef, typePath, descriptor, visible), hasher);
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
    hasher.writeInt(parameter);
    hasher.writeStrings(descriptor);
    hasher.writeBoolean(visible);
    return new AnnotationHashWrapper(super.visitParameterAnnotation(parameter, descriptor, visible), hasher);
  }

  @Override
  public void visitInsn(int insn) {
    // A single opcode goes through the varargs form, which gives the same bytes as writeInt.
    hasher.writeInts(insn);
    super.visitInsn(insn);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    hasher.writeInts(var, increment);
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    hasher.writeInts(opcode, operand);
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    hasher.writeInts(opcode, var);
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    hasher.writeInt(opcode);
    hasher.writeStrings(type);
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    hasher.writeInt(opcode);
    hasher.writeStrings(owner, name, descriptor);
    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor) {
    hasher.writeInt(opcode);
    hasher.writeStrings(owner, name, descriptor);
    super.visitMethodInsn(opcode, owner, name, descriptor);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
    hasher.writeInt(opcode);
    hasher.writeStrings(owner, name, descriptor);
    hasher.writeBoolean(isInterface);
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
    hasher.writeStrings(name, descriptor);
    // Handles and bootstrap arguments go in as Java hashCode values rather than their contents,
    // and a null handle gives 0.
    hasher.writeInt(bootstrapMethodHandle == null ? 0 : bootstrapMethodHandle.hashCode());
    hasher.writeInt(Arrays.hashCode(bootstrapMethodArguments));
    super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    // Only the opcode is hashed here, so a jump to a different target with the same opcode does
    // not change the hash.
    hasher.writeInt(opcode);
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(Label label) {
    // Label identity is not hashed.
    super.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    // Constants go in as their toString text, so a constant of another type that prints the same
    // text hashes the same.
    hasher.writeString(describe(cst));
    super.visitLdcInsn(cst);
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    hasher.writeInt(line);
    super.visitLineNumber(line, start);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    // The table bounds are hashed, but the labels are not.
    hasher.writeInts(min, max);
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    // Only the keys are hashed, and a null keys array adds nothing.
    hasher.writeInts(keys);
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
    hasher.writeString(descriptor);
    hasher.writeInt(dimensions);
    super.visitMultiANewArrayInsn(descriptor, dimensions);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // A catch-all handler has a null type, which writes a single 0 byte.
    hasher.writeString(type);
    super.visitTryCatchBlock(start, end, handler, type);
  }

  @Override
  public AnnotationVisitor visitTryCatchAnnotation(int typeRef,
                                                   TypePath typePath,
                                                   String descriptor,
                                                   boolean visible) {
    hasher.writeInt(typeRef);
    hasher.writeStrings(
            describe(typePath),
            descriptor
    );
    hasher.writeBoolean(visible);
    return new AnnotationHashWrapper(super.visitTryCatchAnnotation(typeRef, typePath, descriptor, visible), hasher);
  }

  @Override
  public AnnotationVisitor visitInsnAnnotation(int typeRef,
                                               TypePath typePath,
                                               String descriptor,
                                               boolean visible) {
    hasher.writeInt(typeRef);
    hasher.writeStrings(
            describe(typePath),
            descriptor
    );
    hasher.writeBoolean(visible);
    return new AnnotationHashWrapper(super.visitInsnAnnotation(typeRef, typePath, descriptor, visible), hasher);
  }

  @Override
  public void visitLocalVariable(String name, String descriptor,
                                 String signature, Label start, Label end, int index) {
    hasher.writeStrings(name, descriptor, signature);
    hasher.writeInt(index);
    super.visitLocalVariable(name, descriptor, signature, start, end, index);
  }

  @Override
  public AnnotationVisitor visitLocalVariableAnnotation(int typeRef,
                                                        TypePath typePath,
                                                        Label[] startPoints,
                                                        Label[] endPoints,
                                                        int[] indices,
                                                        String descriptor,
                                                        boolean visible) {
    hasher.writeInt(typeRef);
    hasher.writeStrings(
            describe(typePath),
            descriptor
    );
    // The slot indices are hashed in order, but the start and end labels are not.
    hasher.writeInts(indices);
    hasher.writeBoolean(visible);
    return new AnnotationHashWrapper(super.visitLocalVariableAnnotation(typeRef, typePath, startPoints, endPoints, indices, descriptor, visible), hasher);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    hasher.writeInts(maxStack, maxLocals);
    super.visitMaxs(maxStack, maxLocals);
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack,
                         Object[] stack) {
    // Only the frame type and the two counts are hashed, not the local or stack entries.
    hasher.writeInts(type, nLocal, nStack);
    super.visitFrame(type, nLocal, local, nStack, stack);
  }

  @Override
  public void visitAttribute(Attribute attribute) {
    super.visitAttribute(attribute);
  }


  private String describe(Object obj) {
    // Writing null instead of "null" text makes writeString emit its 0 byte for a missing type
    // path or constant.
    return obj == null ? null : obj.toString();
  }
}
