package com.talnolio.javarebel;

/**
 * Rewrites invocations on java.lang.invoke.MethodHandle and calls to java.lang.invoke.MethodHandles.Lookup so that
 * they go through JRebel helpers.
 */
public class MethodHandleRewriter {

  public static boolean rewriteInvoke(MethodVisitor mv, String name, String desc, AbstractClassInfo current) {
    // Classes inside java.lang.invoke keep their calls unchanged.
    if (!current.getClassName().startsWith("java/lang/invoke/") && (name.equals("invoke") || name.equals("invokeExact"))) {
      // invokes on method handles shall be rewritten.
      // we need to emit a static method name that has the actual descriptor of the type expected (varargs/generics magic)
      String helperMethodName = getOrCreateInvokeHelper(name, desc, current);
      // The MethodHandle becomes the first parameter. (ILjava/lang/String;)V becomes
      // (Ljava/lang/invoke/MethodHandle;ILjava/lang/String;)V. The receiver already sits below the
      // arguments, so the static call consumes the same stack.
      String helperMethodDesc = "(Ljava/lang/invoke/MethodHandle;" + desc.substring(1);
      // now, emit a callsite that replaces the actual call to a MethodHandle
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, current.getClassName(), helperMethodName, helperMethodDesc, false);
      // return true to signal that we did the transformation.
      return true;
    }
    // Nothing was emitted; the original instruction is still the caller's to write.
    return false;
  }

  private static String getOrCreateInvokeHelper(String name, String desc, AbstractClassInfo current) {
    // One helper per invoke name. Overloads for different call shapes differ only by descriptor.
    String helperMethodName = "_jr$$mh$" + name;
    String helperMethodDesc = "(Ljava/lang/invoke/MethodHandle;" + desc.substring(1);
    // Marking before emitting means the helper, and its cache field, are written once per class
    // and descriptor.
    if (!current.hasChecked(helperMethodName, helperMethodDesc)) {
      current.markChecked(helperMethodName, helperMethodDesc);
      TypeDescriptor invokeType = TypeDescriptor.getMethodType(desc);
      TypeDescriptor[] args = invokeType.getArgumentTypes();
      int numberOfArgs = ReflectionCallRewriter.argumentSlotSize(args, false);
      MethodVisitor mv = current.getClassWriterTarget().visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC,
          helperMethodName,
          helperMethodDesc,
          null,
          null);
      mv.visitCode();
      // load the method handle from slot 0.
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      // push the method type directly or through a cached static field
      if (current.isJava7()) {
        // The Java 7 path pushes the type directly and declares no cache field.
        mv.visitLdcInsn(invokeType);
      }
      else {
        // load and possibly cache the method type for this invoke.
        Label methodTypeLabel = new Label();
        // Letters and digits are kept; every other character becomes "_", its hex code and "_". For the
        // helper descriptor (Ljava/lang/invoke/MethodHandle;I)V this gives
        // _jr$$mh$invoke_28_Ljava_2f_lang_2f_invoke_2f_MethodHandle_3b_I_29_V.
        String fieldName = helperMethodName + escapeForFieldName(helperMethodDesc);
        String fieldDesc = "Ljava/lang/invoke/MethodType;";
        current.getClassWriterTarget().visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, fieldName, fieldDesc, null, null).visitEnd();
        // get the value of the static field.
        mv.visitFieldInsn(Opcodes.GETSTATIC, current.getClassName(), fieldName, fieldDesc);
        // if the value is null we need to cache it. otherwise we just continue through
        // the method handle invoke.
        mv.visitJumpInsn(Opcodes.IFNONNULL, methodTypeLabel);
        // push the return type and array of formal parameter type classes.
        ReflectionCallRewriter.pushClassOrVoid(mv, invokeType.getReturnType());
        // Together with the return type, these are the formal types taken from the call site's
        // descriptor, not from the handle.
        ReflectionCallRewriter.pushClassArray(mv, args);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/invoke/MethodType", "methodType",
            "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/invoke/MethodType;", false);
        // store in static field.
        mv.visitFieldInsn(Opcodes.PUTSTATIC, current.getClassName(), fieldName, fieldDesc);
        // label for skip.
        mv.visitLabel(methodTypeLabel);
        // put the field value on the stack again.
        mv.visitFieldInsn(Opcodes.GETSTATIC, current.getClassName(), fieldName, fieldDesc);
      }

      // now we have a [MethodHandle, MethodType] on the stack
      MethodHandleHelper.emitPreInvoke(mv);

      // prepare all invoker arguments
      ReflectionCallRewriter.loadArguments(mv, args, false);
      // trigger the invoke method.
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/invoke/MethodHandle", name, desc, false);
      // return the result of the invoke
      mv.visitInsn(invokeType.getReturnType().getOpcode(Opcodes.IRETURN));
      // visit the maxes and end to finalize.
      mv.visitMaxs(numberOfArgs, numberOfArgs);
      // The return opcode follows the call's return type, e.g. IRETURN for int and ARETURN for
      // references.
      mv.visitEnd();

    }
    return helperMethodName;
  }

  private static String escapeForFieldName(String s) {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
        sb.append(c);
      }
      else {
        sb.append('_').append(Integer.toHexString(c)).append('_');
      }
    }
    return sb.toString();
  }

  /**
   * Replaces java.lang.invoke.MethodHandles.Lookup calls with the equivalents emitted by MethodHandleHelper.
   *
   * @param mv will emit the replacement lookup
   * @param name is the method being called
   * @param desc is the descriptor of the method being called
   * @param current class that 'owns' this lookup.
   * @return true if replacement was done.
   */
  public static boolean rewriteLookup(MethodVisitor mv, String name, String desc, AbstractClassInfo current) {
    // Matching below is by method name alone; desc is not consulted, so only calls on a Lookup may
    // be passed in.
    if (current.getClassName().startsWith("java/lang/invoke/")) {
      // classes in java.lang.invoke are left alone
      return false;
    }
    if (name.equals("findStatic")) {
      MethodHandleHelper.emitFindStatic(mv);
    }
    else if (name.equals("findVirtual")) {
      MethodHandleHelper.emitFindVirtual(mv);
    }
    else if (name.equals("findSpecial")) {
      MethodHandleHelper.emitFindSpecial(mv);
    }
    else if (name.equals("findConstructor")) {
      MethodHandleHelper.emitFindConstructor(mv);
    }
    else if (name.equals("findGetter")) {
      MethodHandleHelper.emitFindGetter(mv);
    }
    else if (name.equals("findSetter")) {
      MethodHandleHelper.emitFindSetter(mv);
    }
    else if (name.equals("findStaticGetter")) {
      MethodHandleHelper.emitFindStaticGetter(mv);
    }
    else if (name.equals("findStaticSetter")) {
      MethodHandleHelper.emitFindStaticSetter(mv);
    }
    else if (name.equals("unreflect")) {
      MethodHandleHelper.emitUnreflect(mv);
    }
    else if (name.equals("unreflectSpecial")) {
      MethodHandleHelper.emitUnreflectSpecial(mv);
    }
    else if (name.equals("unreflectConstructor")) {
      MethodHandleHelper.emitUnreflectConstructor(mv);
    }
    else if (name.equals("unreflectGetter")) {
      MethodHandleHelper.emitUnreflectGetter(mv);
    }
    else if (name.equals("unreflectSetter")) {
      MethodHandleHelper.emitUnreflectSetter(mv);
    }
    else {
      // Nothing was emitted; the caller must still write the original instruction.
      return false; // did nothing.
    }

    return true;
  }

}
