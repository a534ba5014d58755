package com.talnolio.javarebel;

/**
 * Field accessors of a reloadable class and its per-class state hooks. Rewritten code reads an
 * instance field through the static _jr$ig$ + name accessor and writes it through _jr$ip$ + name
 * (names and descriptors from FieldAccessRewriter); the holder argument is cast inside. A field
 * that is not present in the object (its _jr$stti() flag is clear) is read through the runtime.
 * _jr$xHas and _jr$xSCr answer the runtime's state transfer for this class and pass other classes
 * on to the superclass.
 */
public class AccessorEmitter {

  /** Declares both accessors of one instance field. */
  public static void instrument(ClassVisitor cv, MemberInfo2 field, ExtendedClassVisitor ctx) {
    String owner = ctx.getClassName();
    int access = FieldAccessRewriter.fixAccess(field.access);

    MethodVisitor mv = cv.visitMethod(access, FieldAccessRewriter.prefixName(field.getName(), true), FieldAccessRewriter.descriptorFor(field.getDescriptor(), true), null, null);
    mv.visitCode();
    emitRecordAccessor(mv, owner, field);
    mv.visitEnd();

    mv = cv.visitMethod(access, FieldAccessRewriter.prefixName(field.getName(), false), FieldAccessRewriter.descriptorFor(field.getDescriptor(), false), null, null);
    mv.visitCode();
    emitFieldAccessorFlag(mv, owner, field, FieldAccessRewriter.isRedirectable(ctx, field));
    mv.visitEnd();
  }

  /** Declares _jr$xHas and _jr$xSCr for a class with instance fields. */
  public static void instrumentMethod(ClassVisitor cv, ClassReloadVisitor cls) {
    if (cls.getOwnerInfo().getFieldCount() == 0) {
      return;
    }
    MethodVisitor mv = JrHookRefs.refExtHas(cv);
    mv.visitCode();
    emitStaticBody(mv, cls.getClassName(), cls);
    mv.visitEnd();

    mv = JrHookRefs.refExtSetCurrent(cv);
    mv.visitCode();
    emitMethodBody(mv, cls.getClassName(), cls);
    mv.visitEnd();
  }

  /**
   * Getter body: the field itself while its state is present in the object, else the runtime's
   * value, unless the runtime reports no forwarding, in which case the field again.
   */
  public static void emitRecordAccessor(MethodVisitor mv, String owner, MemberInfo2 field) {
    TypeDescriptor type = TypeDescriptor.getType(field.getDescriptor());
    Label fallback = new Label();
    Label direct = new Label();

    emitLoadHolder(mv, owner);
    JrStaticHookRefs.emitStaticInitCall(mv, owner);
    BytecodeHelper.pushInt(mv, field.kind);
    FieldStateEmitter.emitHasState(mv);
    mv.visitJumpInsn(Opcodes.IFEQ, fallback);
    emitLoadHolder(mv, owner);
    mv.visitFieldInsn(Opcodes.GETFIELD, owner, field.getName(), field.getDescriptor());
    mv.visitInsn(type.getOpcode(Opcodes.IRETURN));

    mv.visitLabel(fallback);
    FrameArgs.emitSameFrame(mv);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.VERSIONED_BASE_NAME);
    mv.visitLdcInsn(TypeDescriptor.getObjectType(owner));
    BytecodeHelper.pushInt(mv, field.kind);
    BytecodeHelper.pushTypeConstant(mv, type);
    FieldStateEmitter.emitFieldReadFallback(mv);
    mv.visitInsn(Opcodes.DUP);
    MethodAccessorForwarding.emitIsNoForwarding(mv);
    mv.visitJumpInsn(Opcodes.IFNE, direct);
    BytecodeEmitHelper.emitReturnType(mv, type);

    mv.visitLabel(direct);
    FrameArgs.emitHandlerFrame(mv, ClassSetHolder.OBJECT_NAME);
    mv.visitInsn(Opcodes.POP);
    emitLoadHolder(mv, owner);
    mv.visitFieldInsn(Opcodes.GETFIELD, owner, field.getName(), field.getDescriptor());
    mv.visitInsn(type.getOpcode(Opcodes.IRETURN));
    mv.visitMaxs(5, 1);
  }

  /**
   * Setter body: a direct PUTFIELD when the field may be written so (writable is false for final
   * fields the JVM refuses to store outside the constructor), then the runtime put that also
   * reaches the other versions of the object, and the field's state marked present.
   */
  public static void emitFieldAccessorFlag(MethodVisitor mv, String owner, MemberInfo2 field, boolean writable) {
    TypeDescriptor type = TypeDescriptor.getType(field.getDescriptor());
    int load = type.getOpcode(Opcodes.ILOAD);
    if (writable) {
      emitLoadHolder(mv, owner);
      mv.visitVarInsn(load, 1);
      mv.visitFieldInsn(Opcodes.PUTFIELD, owner, field.getName(), field.getDescriptor());
    }
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.VERSIONED_BASE_NAME);
    mv.visitLdcInsn(TypeDescriptor.getObjectType(owner));
    BytecodeHelper.pushInt(mv, field.kind);
    mv.visitVarInsn(load, 1);
    if (field.isShortName()) {
      PrimitiveType.valueOf(field.getDescriptor()).emitBox(mv);
    }
    FieldStateEmitter.emitInstanceFieldPut(mv);
    mv.visitInsn(Opcodes.POP);
    emitLoadHolder(mv, owner);
    JrStaticHookRefs.emitStaticInitCall(mv, owner);
    BytecodeHelper.pushInt(mv, field.kind);
    FieldStateEmitter.emitSetStatePresent(mv);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(6, 1 + type.getSize());
  }

  /**
   * _jr$xHas(Class, int) body: for this class 0 when the field state at the index is present in
   * this object and 1 when it is not; other classes are asked of the superclass.
   */
  public static void emitStaticBody(MethodVisitor mv, String className, ClassDescriptor4 cls) {
    Label mine = new Label();
    mv.visitLdcInsn(TypeDescriptor.getObjectType(className));
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitJumpInsn(Opcodes.IF_ACMPEQ, mine);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitVarInsn(Opcodes.ILOAD, 2);
    JrHookRefs.emitExtHasOwner(mv, cls.getSuperName());
    mv.visitInsn(Opcodes.IRETURN);

    mv.visitLabel(mine);
    FrameArgs.emitSameFrame(mv);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    JrStaticHookRefs.emitStaticInitCall(mv, className);
    mv.visitVarInsn(Opcodes.ILOAD, 2);
    FieldStateEmitter.emitHasState(mv);
    mv.visitInsn(Opcodes.ICONST_1);
    mv.visitInsn(Opcodes.IXOR);
    mv.visitInsn(Opcodes.IRETURN);
    mv.visitMaxs(3, 3);
  }

  /**
   * _jr$xSCr(Class, Object value, boolean clear, int index) body: for this class the field at the
   * index is written through the runtime (which, when clearing, returns the old value and marks
   * the state absent, else marks it present); other classes go to the superclass.
   */
  public static void emitMethodBody(MethodVisitor mv, String className, ClassDescriptor4 cls) {
    Label mine = new Label();
    mv.visitLdcInsn(TypeDescriptor.getObjectType(className));
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitJumpInsn(Opcodes.IF_ACMPEQ, mine);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitVarInsn(Opcodes.ALOAD, 2);
    mv.visitVarInsn(Opcodes.ILOAD, 3);
    mv.visitVarInsn(Opcodes.ILOAD, 4);
    JrHookRefs.emitExtSetCurrentOwner(mv, cls.getSuperName());
    mv.visitInsn(Opcodes.ARETURN);

    mv.visitLabel(mine);
    FrameArgs.emitSameFrame(mv);
    mv.visitLdcInsn(TypeDescriptor.getObjectType(className));
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 2);
    mv.visitVarInsn(Opcodes.ILOAD, 4);
    mv.visitVarInsn(Opcodes.ILOAD, 3);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    JrStaticHookRefs.emitStaticInitCall(mv, className);
    FieldStateEmitter.emitReflectiveSetClearState(mv);
    mv.visitInsn(Opcodes.ARETURN);
    mv.visitMaxs(6, 5);
  }

  private static void emitLoadHolder(MethodVisitor mv, String owner) {
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitTypeInsn(Opcodes.CHECKCAST, owner);
  }
}
