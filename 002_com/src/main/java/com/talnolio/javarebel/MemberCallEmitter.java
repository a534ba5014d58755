package com.talnolio.javarebel;

/**
 * Bodies of the static _jr$ig$/_jr$ip$ field accessors of a class that is instrumented but not
 * versioned itself. The holder argument (slot 0) is an Object. Unless the access is direct, the
 * field goes to the holder's field origin (_jr$gFOr) when that is an instance of the owner, and
 * to the holder itself otherwise.
 */
public class MemberCallEmitter {

  public static void emitGetterCall(MethodVisitor mv, String owner, String name, String desc, boolean direct) {
    TypeDescriptor type = TypeDescriptor.getType(desc);
    if (!direct) {
      Label own = new Label();
      emitFieldOrigin(mv);
      mv.visitTypeInsn(Opcodes.INSTANCEOF, owner);
      mv.visitJumpInsn(Opcodes.IFEQ, own);
      emitFieldOrigin(mv);
      mv.visitTypeInsn(Opcodes.CHECKCAST, owner);
      mv.visitFieldInsn(Opcodes.GETFIELD, owner, name, desc);
      mv.visitInsn(type.getOpcode(Opcodes.IRETURN));
      mv.visitLabel(own);
      FrameArgs.emitSameFrame(mv);
    }
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitTypeInsn(Opcodes.CHECKCAST, owner);
    mv.visitFieldInsn(Opcodes.GETFIELD, owner, name, desc);
    mv.visitInsn(type.getOpcode(Opcodes.IRETURN));
    mv.visitMaxs(2, 1);
  }

  public static void emitSetterCall(MethodVisitor mv, String owner, String name, String desc, boolean direct) {
    TypeDescriptor type = TypeDescriptor.getType(desc);
    int load = type.getOpcode(Opcodes.ILOAD);
    if (!direct) {
      Label own = new Label();
      emitFieldOrigin(mv);
      mv.visitTypeInsn(Opcodes.INSTANCEOF, owner);
      mv.visitJumpInsn(Opcodes.IFEQ, own);
      emitFieldOrigin(mv);
      mv.visitTypeInsn(Opcodes.CHECKCAST, owner);
      mv.visitVarInsn(load, 1);
      mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
      mv.visitInsn(Opcodes.RETURN);
      mv.visitLabel(own);
      FrameArgs.emitSameFrame(mv);
    }
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitTypeInsn(Opcodes.CHECKCAST, owner);
    mv.visitVarInsn(load, 1);
    mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(3, 1 + type.getSize());
  }

  /** ((VersionedBase) holder)._jr$gFOr() */
  private static void emitFieldOrigin(MethodVisitor mv) {
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.VERSIONED_BASE_NAME);
    JrHookRefs.emitFieldOriginGet(mv);
  }
}
