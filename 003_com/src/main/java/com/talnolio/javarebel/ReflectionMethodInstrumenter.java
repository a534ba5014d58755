/*
 * Rewrites methods whose receiver is a java.lang.reflect.Method so that, when runtime guards pass,
 * calls go to static methods on classes looked up by name instead of the original body. startCode
 * injects a prologue at the top of selected methods. The prologue loads this and the arguments,
 * calls the matching static method and returns its result, then marks a label where execution
 * falls into the original code when any guard jumps there. instrumentReturn routes the results of
 * getDeclaringClass and getName through a static call before they return. For getDefaultValue,
 * enter runs at the start, exit runs on each normal return, and instrumentMaxs adds a catch-all
 * handler that calls exit and rethrows.
 */
package com.talnolio.javarebel;

// JVM opcodes used below: 25 ALOAD, 153 IFEQ, 172 IRETURN, 176 ARETURN, 184 INVOKESTATIC, 191 ATHROW
public class ReflectionMethodInstrumenter extends MethodAdapter implements Opcodes {
  /**
   * Name and descriptor of the method being rewritten; together they choose which prologue or
   * return hook applies.
   */
  private String methodName;
  private String methodDesc;

  /**
   * Both labels are used only for getDefaultValue: startLabel follows the enter call, and endLabel
   * ends the covered region and starts its rethrowing handler.
   */
  private Label startLabel = new Label();
  private Label endLabel = new Label();

  /**
   * Caches for classes resolved by classForName; each is filled on first use and then reused.
   */
  static Class reflectHelperClass;
  static Class java5HelperClass;
  static Class tracerClass;

  public ReflectionMethodInstrumenter(MethodVisitor mv, String methodName, String methodDesc) {
    super(mv);
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }

  public void startCode() {
    super.startCode();

    // Both invoke descriptors are matched, including the one with an extra int argument, but only
    // locals 0 to 2 are forwarded, so that int is not passed on.
    if (methodName.equals("invoke") && (methodDesc.equals("(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;")
        || methodDesc.equals("(Ljava/lang/Object;[Ljava/lang/Object;I)Ljava/lang/Object;"))) {
      // checkAndSetAccessibility is called with this and the target before any guard, so it runs
      // even when the guards later fall back to the original body.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(reflectHelperClass == null ? (reflectHelperClass = classForName("com.talnolio.javarebel.jE")) : reflectHelperClass), "checkAndSetAccessibility",
        "(Ljava/lang/reflect/Method;Ljava/lang/Object;)V");

      Label helper = new Label();
      // Each guard jumps to helper when it fails, which skips the redirected call and lets the
      // original method body run.
      BytecodeHelpers.emitDebugGuard(mv, helper);
      BytecodeHelpers.emitActiveCheck(mv, helper);
      emitVersionCheck(helper);

      // Redirect path: pushes this, the target and the argument array, calls the static invoke and
      // returns its Object with ARETURN, so the original body is not reached on this path.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 2);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(reflectHelperClass == null ? (reflectHelperClass = classForName("com.talnolio.javarebel.jE")) : reflectHelperClass), "invoke",
        "(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
      mv.visitInsn(176);

      mv.visitLabel(helper);
    }
    else if (methodName.equals("getModifiers") && methodDesc.equals("()I")) {
      Label helper = new Label();
      BytecodeHelpers.emitDebugGuard(mv, helper);
      BytecodeHelpers.emitActiveCheck(mv, helper);

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(reflectHelperClass == null ? (reflectHelperClass = classForName("com.talnolio.javarebel.jE")) : reflectHelperClass), "getModifiers",
        "(Ljava/lang/reflect/Method;)I");
      mv.visitInsn(172);

      mv.visitLabel(helper);
    }
    else if (methodName.equals("isSynthetic") && methodDesc.equals("()Z")) {
      Label helper = new Label();
      BytecodeHelpers.emitDebugGuard(mv, helper);
      BytecodeHelpers.emitActiveCheck(mv, helper);

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(reflectHelperClass == null ? (reflectHelperClass = classForName("com.talnolio.javarebel.jE")) : reflectHelperClass), "isSynthetic",
        "(Ljava/lang/reflect/Method;)Z");
      mv.visitInsn(172);

      mv.visitLabel(helper);
    }
    else if (methodName.equals("getParameterTypes") && methodDesc.equals("()[Ljava/lang/Class;")) {
      Label helper = new Label();
      BytecodeHelpers.emitDebugGuard(mv, helper);
      BytecodeHelpers.emitActiveCheck(mv, helper);
      emitVersionCheck(helper);

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(reflectHelperClass == null ? (reflectHelperClass = classForName("com.talnolio.javarebel.jE")) : reflectHelperClass), "getParameterTypes",
        "(Ljava/lang/reflect/Method;)[Ljava/lang/Class;");
      mv.visitInsn(176);

      mv.visitLabel(helper);
    }
    else if (methodName.equals("getGenericParameterTypes") && methodDesc.equals("()[Ljava/lang/reflect/Type;")) {
      Label helper = new Label();
      BytecodeHelpers.emitDebugGuard(mv, helper);
      BytecodeHelpers.emitActiveCheck(mv, helper);
      emitVersionCheck(helper);

      mv.visitVarInsn(25, 0);
      // getGenericParameterTypes resolves its static method on the class cached in
      // java5HelperClass rather than reflectHelperClass.
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(java5HelperClass == null ? (java5HelperClass = classForName("com.talnolio.javarebel.java5.a")) : java5HelperClass), "getGenericParameterTypes",
        "(Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Type;");
      mv.visitInsn(176);

      mv.visitLabel(helper);
    }
    else if (methodName.equals("getAnnotation")) {
      Label helper = new Label();
      BytecodeHelpers.emitDebugGuard(mv, helper);
      BytecodeHelpers.emitActiveCheck(mv, helper);

      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(reflectHelperClass == null ? (reflectHelperClass = classForName("com.talnolio.javarebel.jE")) : reflectHelperClass), "getAnnotation",
        "(Ljava/lang/reflect/Method;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);

      mv.visitLabel(helper);
    }
    else if (methodName.equals("getDeclaredAnnotations")) {
      Label helper = new Label();
      BytecodeHelpers.emitDebugGuard(mv, helper);
      BytecodeHelpers.emitActiveCheck(mv, helper);

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(reflectHelperClass == null ? (reflectHelperClass = classForName("com.talnolio.javarebel.jE")) : reflectHelperClass), "getDeclaredAnnotations",
        "(Ljava/lang/reflect/Method;)[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);

      mv.visitLabel(helper);
    }
    else if (methodName.equals("getParameterAnnotations")) {
      Label helper = new Label();
      BytecodeHelpers.emitDebugGuard(mv, helper);
      BytecodeHelpers.emitActiveCheck(mv, helper);

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(reflectHelperClass == null ? (reflectHelperClass = classForName("com.talnolio.javarebel.jE")) : reflectHelperClass), "getParameterAnnotations",
        "(Ljava/lang/reflect/Method;)[[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);

      mv.visitLabel(helper);
    }
    else if (methodName.equals("getDefaultValue")) {
      // getDefaultValue is not redirected: enter is called, then startLabel opens the region
      // covered by the catch-all handler added in instrumentMaxs.
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(tracerClass == null ? (tracerClass = classForName("com.talnolio.javarebel.i")) : tracerClass), "enter", "()V");
      mv.visitLabel(startLabel);
    }
  }

  public void instrumentReturn(int opcode) {
    // At an ARETURN the original result is already on the stack; pushing this makes the pair
    // (Class, Method), and the static call's Class result replaces the original. If a guard fails,
    // the original value returns unchanged.
    if (opcode == 176 && methodName.equals("getDeclaringClass") && methodDesc.equals("()Ljava/lang/Class;")) {
      Label helper = new Label();
      BytecodeHelpers.emitDebugGuard(mv, helper);
      BytecodeHelpers.emitActiveCheck(mv, helper);

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(reflectHelperClass == null ? (reflectHelperClass = classForName("com.talnolio.javarebel.jE")) : reflectHelperClass), "getDeclaringClass",
        "(Ljava/lang/Class;Ljava/lang/reflect/Method;)Ljava/lang/Class;");

      mv.visitLabel(helper);
    }
    else if (opcode == 176 && methodName.equals("getName") && methodDesc.equals("()Ljava/lang/String;")) {
      Label helper = new Label();
      BytecodeHelpers.emitDebugGuard(mv, helper);
      BytecodeHelpers.emitActiveCheck(mv, helper);

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(reflectHelperClass == null ? (reflectHelperClass = classForName("com.talnolio.javarebel.jE")) : reflectHelperClass), "getName",
        "(Ljava/lang/String;Ljava/lang/reflect/Method;)Ljava/lang/String;");

      mv.visitLabel(helper);
    }
    else if (opcode == 176 && methodName.equals("getDefaultValue")) {
      // Normal returns of getDefaultValue call exit before returning; exceptional exits are
      // covered in instrumentMaxs.
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(tracerClass == null ? (tracerClass = classForName("com.talnolio.javarebel.i")) : tracerClass), "exit", "()V");
    }

    // Every return opcode is passed on to the parent afterwards, whichever hook ran.
    super.instrumentReturn(opcode);
  }

  public void instrumentMaxs(int maxStack, int maxLocals) {
    if (methodName.equals("getDefaultValue")) {
      // The handler at endLabel gets the thrown exception on the stack, calls exit and rethrows it
      // with ATHROW, so exit also runs on exceptional exits from the covered region.
      mv.visitLabel(endLabel);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(tracerClass == null ? (tracerClass = classForName("com.talnolio.javarebel.i")) : tracerClass), "exit", "()V");

      // rethrow exception
      mv.visitInsn(191);

      // A null type registers a catch-all handler; it is added before the max values are passed
      // on.
      mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
    }

    super.instrumentMaxs(maxStack, maxLocals);
  }

  /**
   * Calls isVersioned(this), then IFEQ: a false result (0) jumps to helper and true continues into
   * the redirect.
   */
  private void emitVersionCheck(Label helper) {
    // skip to the original method code when the method is not versioned
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(184, DescriptorUtil.getInternalName(reflectHelperClass == null ? (reflectHelperClass = classForName("com.talnolio.javarebel.jE")) : reflectHelperClass), "isVersioned",
      "(Ljava/lang/reflect/Method;)Z");
    mv.visitJumpInsn(153, helper);
  }

  /**
   * Resolves the class with Class.forName and turns a missing class into NoClassDefFoundError, an
   * unchecked error, so the caching expressions can call it inline without a throws clause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
