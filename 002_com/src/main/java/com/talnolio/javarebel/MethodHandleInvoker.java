package com.talnolio.javarebel;

/**
 * Emits bytecode for calling MethodHandles through synthetic static helper methods.
 */
public class MethodHandleInvoker {

  /** the prefix of the synthetic helper methods that invoke method handles */
  private static final String MH_PREFIX = "_jr$$mh$";

  /**
   * The MethodHandle must already sit below the arguments on the stack. E.g. desc "(I)V" calls a
   * helper with descriptor "(Ljava/lang/invoke/MethodHandle;I)V".
   */
  public static void emitMethodHandleCall(MethodVisitor mv, String name, String desc, HookContext hookContext) {
    // ensure that a helper method with MethodHandle as first argument exists and invoke it statically
    String expandedDescriptor = "(Ljava/lang/invoke/MethodHandle;" + desc.substring(1);
    String newName = ensureMethodHandleField(name, desc, hookContext);
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, hookContext.getClassName(), newName, expandedDescriptor, hookContext.isInterfaceType());
  }

  private static String ensureMethodHandleField(String name, String desc, HookContext ctx) {
    String fieldName = MH_PREFIX + name;
    // descriptor of the static helper method
    String fieldDescriptor = "(Ljava/lang/invoke/MethodHandle;" + desc.substring(1);
    // True only the first time, so each name and descriptor pair gets one helper. Overloads of the
    // same name become separate helpers under one name.
    if (ctx.matchesMember(fieldName, fieldDescriptor)) {
      TypeDescriptor type = TypeDescriptor.getMethodType(desc);
      TypeDescriptor[] argTypes = type.getArgumentTypes();
      // add static method that will invoke the MethodHandle given as argument
      int size = BytecodeHelper.argumentSize(argTypes, false);
      MethodVisitor mh = ctx.getClassPath().visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC, fieldName, fieldDescriptor, null, null);
      mh.visitCode();

      // load the MethodHandle argument
      mh.visitVarInsn(Opcodes.ALOAD, 0);

      // load the method type directly if the class version allows it, otherwise cache it in a static field
      if (ClassVersionCheck.isJava7OrLater(ctx.getClassVersion())) {
        mh.visitLdcInsn(type);
      } else {
        Label end = new Label();
        // getFlags yields a new number per call, so each helper gets its own cache field.
        String typeName = "_jr$$methodType" + ctx.getFlags();
        String typeDesc = "Ljava/lang/invoke/MethodType;";
        // generate field
        ctx.getClassPath().visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_SYNTHETIC, typeName, typeDesc, (String)null, (Object)null).visitEnd();

        // read the field, if not null jump to the end
        mh.visitFieldInsn(Opcodes.GETSTATIC, ctx.getClassName(), typeName, typeDesc);
        // On later calls the cached type is used and construction is skipped.
        mh.visitJumpInsn(Opcodes.IFNONNULL, end);
        // we need push:
        // return type
        BytecodeHelper.pushTypeConstant(mh, type.getReturnType());
        // and array of parameters
        BytecodeHelper.pushClassArray(mh, argTypes);
        mh.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/invoke/MethodType", "methodType", "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/invoke/MethodType;", false);
        // and store it in the field
        mh.visitFieldInsn(Opcodes.PUTSTATIC, ctx.getClassName(), typeName, typeDesc);
        mh.visitLabel(end);
        // emit the frame and load the cached method type
        FrameArgs.emitArgs(mh, null, true, fieldDescriptor);
        mh.visitFieldInsn(Opcodes.GETSTATIC, ctx.getClassName(), typeName, typeDesc);
      }

      // invoke the requested MethodHandle in its particular form
      MethodHandleEmitter.emitPreInvoke(mh);
      // load the arguments
      BytecodeHelper.loadArgumentsAndReturnNext(mh, argTypes, false);
      // invokevirtual with the original name and descriptor keeps MethodHandle's
      // signature-polymorphic invoke.
      mh.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/invoke/MethodHandle", name, desc, false);
      // The return opcode follows the return type, e.g. IRETURN for int and ARETURN for objects.
      mh.visitInsn(type.getReturnType().getOpcode(Opcodes.IRETURN));
      mh.visitMaxs(size, size);
      mh.visitEnd();
    }
    return fieldName;

  }

}
