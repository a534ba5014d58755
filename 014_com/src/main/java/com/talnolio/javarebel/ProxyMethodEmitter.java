/*
 * Emits, for one field, a static getter and a static setter named by
 * FieldAccessRewriter.prefixName, with flags derived from the field's own access. Each body reads
 * or writes the field on its first parameter. In the non-direct form, the body first asks
 * ReloadHookEmitter for the field origin and uses that object whenever it is an instance of owner,
 * falling back to the parameter itself.
 */
package com.talnolio.javarebel;

/**
 * Generates static synthetic getter and setter methods for a field
 */
public class ProxyMethodEmitter {

  public static void emitAccessor(ClassVisitor cv, String owner, int access, String name,
      String desc, boolean emitted) {
    // Strips transient, volatile and final and adds synthetic; for example, private final volatile
    // 0x0052 becomes 0x1002, and the emitters then add ACC_STATIC.
    int newAccess = (access & ~(Opcodes.ACC_TRANSIENT | Opcodes.ACC_VOLATILE | Opcodes.ACC_FINAL))
        | Opcodes.ACC_SYNTHETIC;

    emitStaticGetter(cv, owner, newAccess, name, desc, emitted);

    emitStaticSetter(cv, owner, newAccess, name, desc, emitted);
  }

  private static void emitStaticGetter(ClassVisitor cv, String owner, int access, String name,
                                       String desc, boolean direct) {
    String methodName = FieldAccessRewriter.prefixName(name, true);
    String signature = "(" + ClassNameConstants.objectDescriptor + ")" + desc;
    if (AccessFlags.isPrivate(access)) {
      signature = "(" + TypeDescriptor.getObjectType(owner).getDescriptor() + ")" + desc;
    }

    MethodVisitor mv = cv
        .visitMethod(Opcodes.ACC_STATIC | access, methodName, signature, null, null);

    mv.visitCode();

    emitAccessorBody(mv, access, owner, name, desc, direct);

    mv.visitEnd();
  }

  /**
   * Frame locals for the non-private getter's single Object parameter, built once and reused; the
   * private case builds its own from the owner type.
   */
  private static final Object[] defaultArgs = BootstrapArgs.bootstrapArgsFromAccess("", Opcodes.ACC_STATIC, "(" + ClassNameConstants.objectDescriptor + ")V");

  public static void emitAccessorBody(MethodVisitor mv, int access, String owner, String name,
      String desc, boolean direct) {
    boolean privateAccess = AccessFlags.isPrivate(access);
    // The direct form loads parameter 0, through pushThis for private fields and through castThis
    // with owner otherwise, then falls through to the shared GETFIELD and the typed return.
    if (direct) {
      if (privateAccess) {
        BytecodeEmitter.pushThis(mv); 
      } else {
        BytecodeEmitter.castThis(mv, owner); 
      }
    } else {
      Label end = new Label();

      Object[] args = defaultArgs;
      if (AccessFlags.isPrivate(access)) {
        args = BootstrapArgs.bootstrapArgsFromAccess("", Opcodes.ACC_STATIC, "(" 
                                                     + TypeDescriptor.getObjectType(owner).getDescriptor() + ")V");
      }
      if (privateAccess)  {
        BytecodeEmitter.pushThis(mv);
      } else {
        BytecodeEmitter.castThis(mv, TypeDescriptor.getInternalName(Reloadable.class));
      }
      // getFieldOriginal is called twice, once for the INSTANCEOF test and once for the read; a
      // null or non-owner origin jumps to end, where the field is read from the parameter itself.
      ReloadHookEmitter.invokeGetFieldOriginal(mv);
      mv.visitTypeInsn(Opcodes.INSTANCEOF, owner);
      mv.visitJumpInsn(Opcodes.IFEQ, end);

      if (privateAccess) {
        BytecodeEmitter.pushThis(mv); 
      } else {
        BytecodeEmitter.castThis(mv, TypeDescriptor.getInternalName(Reloadable.class));
      }
      ReloadHookEmitter.invokeGetFieldOriginal(mv);
      mv.visitTypeInsn(Opcodes.CHECKCAST, owner);
      mv.visitFieldInsn(Opcodes.GETFIELD, owner, name, desc);

      // getOpcode(IRETURN) picks the typed return, for example LRETURN for J or ARETURN for an
      // object.
      mv.visitInsn(TypeDescriptor.getType(desc).getOpcode(Opcodes.IRETURN));
      mv.visitLabel(end);
      // The jump target needs an explicit frame: its locals come from args, matching the method's
      // parameters, and its stack is empty.
      mv.visitFrame(Opcodes.F_NEW, args.length, args, 0, EmptyArrays.EMPTY_OBJECTS);
      if (privateAccess) {
        BytecodeEmitter.pushThis(mv); 
      } else {
        BytecodeEmitter.castThis(mv, owner); 
      }
    }
    mv.visitFieldInsn(Opcodes.GETFIELD, owner, name, desc);

    mv.visitInsn(TypeDescriptor.getType(desc).getOpcode(Opcodes.IRETURN));
    mv.visitMaxs(2, 1);
  }

  private static void emitStaticSetter(ClassVisitor cv, String owner, int access, String name,
                                       String desc, boolean direct) {
    String methodName = FieldAccessRewriter.prefixName(name, false);
    String signature = "(" + ClassNameConstants.objectDescriptor + desc + ")V";
    if (AccessFlags.isPrivate(access)) {
      signature = "(" + TypeDescriptor.getObjectType(owner).getDescriptor() + desc + ")V";
    }

    MethodVisitor mv = cv
        .visitMethod(Opcodes.ACC_STATIC | access, methodName, signature, null, null);

    mv.visitCode();

    emitSetterBody(mv, access, owner, name, desc, direct);

    mv.visitEnd();
  }

  public static void emitSetterBody(MethodVisitor mv, int access, String owner, String name,
      String desc, boolean direct) {
    boolean privateAccess = AccessFlags.isPrivate(access);
    if (direct) {
      if (privateAccess) {
        BytecodeEmitter.pushThis(mv); 
      } else {
        BytecodeEmitter.castThis(mv, owner); 
      }
    } else {
      // Frame locals follow the setter's parameters: the receiver, then the value's type.
      Object[] args = BootstrapArgs.bootstrapArgsFromAccess("", Opcodes.ACC_STATIC, "(" + ClassNameConstants.objectDescriptor + desc + ")V");
      if (AccessFlags.isPrivate(access)) {
        args = BootstrapArgs.bootstrapArgsFromAccess("", Opcodes.ACC_STATIC, "(" + TypeDescriptor.getObjectType(owner).getDescriptor() + desc + ")V");
      }
      Label end = new Label();

      if (privateAccess) {
        BytecodeEmitter.pushThis(mv); 
      } else {
        BytecodeEmitter.castThis(mv, TypeDescriptor.getInternalName(Reloadable.class));
      }
      ReloadHookEmitter.invokeGetFieldOriginal(mv);
      mv.visitTypeInsn(Opcodes.INSTANCEOF, owner);
      mv.visitJumpInsn(Opcodes.IFEQ, end);

      if (privateAccess) {
        BytecodeEmitter.pushThis(mv); 
      } else {
        BytecodeEmitter.castThis(mv, TypeDescriptor.getInternalName(Reloadable.class));
      }
      ReloadHookEmitter.invokeGetFieldOriginal(mv);
      mv.visitTypeInsn(Opcodes.CHECKCAST, owner);
      // The new value is read from slot 1 with the load opcode that fits desc, for example DLOAD
      // for D.
      mv.visitVarInsn(TypeDescriptor.getType(desc).getOpcode(Opcodes.ILOAD), 1);
      mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
      mv.visitInsn(Opcodes.RETURN);

      mv.visitLabel(end);
      mv.visitFrame(Opcodes.F_NEW, args.length, args, 0, EmptyArrays.EMPTY_OBJECTS);

      if (privateAccess) {
        BytecodeEmitter.pushThis(mv); 
      } else {
        BytecodeEmitter.castThis(mv, owner); 
      }
    }
    mv.visitVarInsn(TypeDescriptor.getType(desc).getOpcode(Opcodes.ILOAD), 1);
    mv.visitFieldInsn(Opcodes.PUTFIELD, owner, name, desc);
    mv.visitInsn(Opcodes.RETURN);
    // Three slots cover the receiver plus a two-slot long or double value, both on the stack and
    // in the locals.
    mv.visitMaxs(3, 3);
  }
}
