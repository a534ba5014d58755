/*
 * Rewrites the bytecode of java.lang.reflect.Method so that reflective calls on methods flagged as
 * versioned are answered by static helpers instead of the JDK logic. One adapter is created per
 * method with that method's name and descriptor. visitCode inserts a prologue, visitInsn rewrites
 * return instructions and visitMaxs appends an exception handler, so they rely on the visitor's
 * usual call order. invoke is redirected at entry, four getters have their return value replaced,
 * and the annotation getters are wrapped in startLoading/stopLoading calls, which the other
 * rewritten getters consult through isLoading.
 */
package com.talnolio.javarebel;

/**
 * Instruments methods of java.lang.reflect.Method so that they take
 * versioned methods into account.
 */
public final class ReflectionMethodAdapter extends MethodAdapter implements Opcodes {
  private String methodName;
  private String methodDesc;

  /**
   * tryStart and tryEnd bound the catch-all region of annotation methods: tryStart is placed after
   * the startLoading call in visitCode, and tryEnd is placed in visitMaxs, where it also marks the
   * handler start.
   */
  private Label tryStart = new Label();
  private Label tryEnd = new Label();
  
  /**
   * These are resolved lazily on first use through classForName and then shared by every adapter
   * instance; a missing class surfaces as NoClassDefFoundError during instrumentation.
   */
  private static Class reflectionHelperClass;
  private static Class methodClass;
  private static Class loadingStateClass;
  
  public ReflectionMethodAdapter(MethodVisitor codeEmitter, String methodName, String methodDesc) {
    super(codeEmitter);
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }

  public final void visitCode() {
    super.visitCode();
    
    // Both invoke descriptors are matched, the two-argument form and the form with an extra int;
    // any other overload is left unchanged.
    if (methodName.equals("invoke")
        && (methodDesc.equals("(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;")
            || methodDesc.equals("(Ljava/lang/Object;[Ljava/lang/Object;I)Ljava/lang/Object;"))) {
      Label invokeDone = new Label();
      
      // Jumps to invokeDone, i.e. into the original body, when this Method is not versioned;
      // otherwise falls through to the redirect below.
      emitVersionCheck(invokeDone);
      
      // Pushes the target object (local 1), the argument array (local 2) and this Method (local
      // 0), in the helper's parameter order.
      codeEmitter.visitVarInsn(25, 1); // ALOAD
      codeEmitter.visitVarInsn(25, 2); // ALOAD
      codeEmitter.visitVarInsn(25, 0); // ALOAD
      codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                  TypeDescriptor.getInternalName(reflectionHelperClass == null ? (reflectionHelperClass = classForName("com.talnolio.javarebel.az")) : reflectionHelperClass),
                                  "invokeReflection",
                                  "(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/reflect/Method;)"
                                  + TypeDescriptor.getDescriptor(methodClass == null ? (methodClass = classForName("com.talnolio.javarebel.O")) : methodClass));
      
      AgentPaths.addAgentPaths(codeEmitter);
      
      // Returns the helper's result directly, so the original invoke body never runs for versioned
      // methods.
      codeEmitter.visitInsn(176); // ARETURN
      
      codeEmitter.visitLabel(invokeDone);
      
    } else if (isAnnotationMethod(methodName)) {
      // Marks loading as started before the original body runs; the matching stopLoading runs
      // before each ARETURN and in the handler added by visitMaxs.
      codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                  TypeDescriptor.getInternalName(loadingStateClass == null ? (loadingStateClass = classForName("com.talnolio.javarebel.t")) : loadingStateClass),
                                  "startLoading",
                                  "()V");
      codeEmitter.visitLabel(tryStart);
    }
  }
  
  public final void visitInsn(int opcode) {
    // Only the ARETURN of getDeclaringClass()Class is rewritten; at that point the declaring class
    // about to be returned is on top of the stack.
    if (opcode == 176 && methodName.equals("getDeclaringClass") && methodDesc.equals("()Ljava/lang/Class;")) {
      // If the declaring class name contains "$$M$", return the class named by the part before it.
      Label originalClassReturned = new Label();
      Label returnHandled = new Label();
      
      // if (!isLoading()) {
      codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                  TypeDescriptor.getInternalName(loadingStateClass == null ? (loadingStateClass = classForName("com.talnolio.javarebel.t")) : loadingStateClass),
                                  "isLoading",
                                  "()Z");
      // While loading is active, the original class stays on the stack and is returned unchanged.
      codeEmitter.visitJumpInsn(154, returnHandled); // IFNE
      // Saves the declaring class in local 1, both for the getName call and for returning it
      // unchanged later.
      codeEmitter.visitVarInsn(58, 1); // ASTORE
      
      // String name = declaringClass.getName();
      codeEmitter.visitVarInsn(25, 1); // ALOAD
      codeEmitter.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;"); // INVOKEVIRTUAL
      codeEmitter.visitVarInsn(58, 2); // ASTORE
      
      // int ndx = name.indexOf("$$M$");
      codeEmitter.visitVarInsn(25, 2); // ALOAD
      codeEmitter.visitLdcInsn("$$M$");
      codeEmitter.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I"); // INVOKEVIRTUAL
      codeEmitter.visitVarInsn(54, 3); // ISTORE
      
      // if (ndx != -1) {
      codeEmitter.visitVarInsn(21, 3); // ILOAD
      codeEmitter.visitInsn(2); // ICONST_M1
      // An indexOf result of -1 means there is no marker, so control jumps to return the original
      // class.
      codeEmitter.visitJumpInsn(159, originalClassReturned); // IF_ICMPEQ

      // Load the class named by the part before the marker from the same class loader.
      codeEmitter.visitVarInsn(25, 2); // ALOAD
      // Builds substring(0, ndx); for example, for the name "p.Foo$$M$2" ndx is 5, giving "p.Foo".
      codeEmitter.visitInsn(3); // ICONST_0
      codeEmitter.visitVarInsn(21, 3); // ILOAD
      //    name = name.substring(0, ndx);
      codeEmitter.visitMethodInsn(182, "java/lang/String", "substring", "(II)Ljava/lang/String;"); // INVOKEVIRTUAL
      //    return declaringClass.getClassLoader().loadClass(name);
      codeEmitter.visitVarInsn(25, 1); // ALOAD
      codeEmitter.visitMethodInsn(182, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;"); // INVOKEVIRTUAL
      // SWAP puts the loader below the name, so loadClass gets the loader as receiver and the name
      // as argument.
      codeEmitter.visitInsn(95); // SWAP
      codeEmitter.visitMethodInsn(182, "java/lang/ClassLoader", "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"); // INVOKEVIRTUAL
      // The loaded class is left on the stack for the ARETURN that super.visitInsn emits.
      codeEmitter.visitJumpInsn(167, returnHandled); // GOTO
      
      // } else {
      codeEmitter.visitLabel(originalClassReturned);
      // Reloads the original class saved in local 1.
      codeEmitter.visitVarInsn(25, 1); // ALOAD
      
      // }
      codeEmitter.visitLabel(returnHandled);
    
    } else if (opcode == 172 && methodName.equals("getModifiers") && methodDesc.equals("()I")) {
      // getModifiers returns through IRETURN, and its int stays on the stack. If loading is
      // inactive and the method is versioned, that int becomes the helper's first argument;
      // otherwise both jumps reach modifiersDone with the int untouched.
      Label modifiersDone = new Label();
      
      // if (!isLoading() && isVersionedMethod(this))
      codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                          TypeDescriptor.getInternalName(loadingStateClass == null ? (loadingStateClass = classForName("com.talnolio.javarebel.t")) : loadingStateClass),
                                          "isLoading",
                                          "()Z");
      codeEmitter.visitJumpInsn(154, modifiersDone); // IFNE
 
      emitVersionCheck(modifiersDone);
      
      // return getMethodModifiers(modifiers, this);
      codeEmitter.visitVarInsn(25, 0); // ALOAD
      // Consumes the original modifiers and this, and leaves the helper's int for IRETURN.
      codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                          TypeDescriptor.getInternalName(reflectionHelperClass == null ? (reflectionHelperClass = classForName("com.talnolio.javarebel.az")) : reflectionHelperClass),
                                          "getMethodModifiers",
                                          "(ILjava/lang/reflect/Method;)I");

      codeEmitter.visitLabel(modifiersDone);
    } else if (opcode == 176 && methodName.equals("getParameterTypes") && methodDesc.equals("()[Ljava/lang/Class;")) {
      // Follows the getModifiers pattern, applied to the Class[] result of getParameterTypes.
      Label parameterTypesDone = new Label();
      
      // if (!isLoading() && isVersionedMethod(this))
      codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                          TypeDescriptor.getInternalName(loadingStateClass == null ? (loadingStateClass = classForName("com.talnolio.javarebel.t")) : loadingStateClass),
                                          "isLoading",
                                          "()Z");
      codeEmitter.visitJumpInsn(154, parameterTypesDone); // IFNE
 
      emitVersionCheck(parameterTypesDone);
      
      // return getMethodParameterTypes(parameterTypes, this);
      codeEmitter.visitVarInsn(25, 0); // ALOAD
      codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                          TypeDescriptor.getInternalName(reflectionHelperClass == null ? (reflectionHelperClass = classForName("com.talnolio.javarebel.az")) : reflectionHelperClass),
                                          "getMethodParameterTypes",
                                          "([Ljava/lang/Class;Ljava/lang/reflect/Method;)[Ljava/lang/Class;");

      codeEmitter.visitLabel(parameterTypesDone);
    } else if (opcode == 176 && methodName.equals("getGenericParameterTypes") && methodDesc.equals("()[Ljava/lang/reflect/Type;")) {
      // Follows the same pattern for the Type[] result of getGenericParameterTypes.
      Label parameterTypesDone = new Label();
      
      // if (!isLoading() && isVersionedMethod(this))
      codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                          TypeDescriptor.getInternalName(loadingStateClass == null ? (loadingStateClass = classForName("com.talnolio.javarebel.t")) : loadingStateClass),
                                          "isLoading",
                                          "()Z");
      codeEmitter.visitJumpInsn(154, parameterTypesDone); // IFNE
 
      emitVersionCheck(parameterTypesDone);
      
      // return getGenericMethodParameterTypes(parameterTypes, this);
      codeEmitter.visitVarInsn(25, 0); // ALOAD
      codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                          TypeDescriptor.getInternalName(reflectionHelperClass == null ? (reflectionHelperClass = classForName("com.talnolio.javarebel.az")) : reflectionHelperClass),
                                          "getGenericMethodParameterTypes",
                                          "([Ljava/lang/reflect/Type;Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Type;");

      codeEmitter.visitLabel(parameterTypesDone);
    } else if (opcode == 176 && isAnnotationMethod(methodName)) {
      // Ends the loading phase before each normal reference return of an annotation method.
      codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                  TypeDescriptor.getInternalName(loadingStateClass == null ? (loadingStateClass = classForName("com.talnolio.javarebel.t")) : loadingStateClass),
                                  "stopLoading",
                                  "()V");      
    }

    super.visitInsn(opcode);
  }
  
  public final void visitMaxs(int maxStack, int maxLocals) {
    if (isAnnotationMethod(methodName)) {
      // The handler starts at tryEnd, after all original code, so the handler is not inside its
      // own protected range. It calls stopLoading and rethrows the exception still on the stack,
      // and the null type in visitTryCatchBlock makes it catch every throwable.
      codeEmitter.visitLabel(tryEnd);
      codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                  TypeDescriptor.getInternalName(loadingStateClass == null ? (loadingStateClass = classForName("com.talnolio.javarebel.t")) : loadingStateClass),
                                  "stopLoading",
                                  "()V");
      codeEmitter.visitInsn(191); // ATHROW
      
      codeEmitter.visitTryCatchBlock(tryStart, tryEnd, tryEnd, null);
    }
    
    super.visitMaxs(maxStack, maxLocals);
  }
  
  // IF (!isVersionedMethod(method))
  private void emitVersionCheck(Label continuation) {
    // Pushes this Method and calls isVersionedMethod; IFEQ jumps to continuation on false, leaving
    // the values beneath on the stack untouched for the original return.
    codeEmitter.visitVarInsn(25, 0); // ALOAD
    codeEmitter.visitMethodInsn(184, // INVOKESTATIC
                                TypeDescriptor.getInternalName(reflectionHelperClass == null ? (reflectionHelperClass = classForName("com.talnolio.javarebel.az")) : reflectionHelperClass),
                                "isVersionedMethod",
                                "(Ljava/lang/reflect/Method;)Z");
    codeEmitter.visitJumpInsn(153, continuation); // IFEQ
  }
  
  /**
   * The match is by name only, so every overload of these four getters is wrapped by the loading
   * calls.
   */
  private static boolean isAnnotationMethod(String methodName) {
    return methodName.equals("getAnnotation") || methodName.equals("getDeclaredAnnotations") || methodName.equals("getDefaultValue") || methodName.equals("getParameterAnnotations");
  }
  
  /**
   * Converts ClassNotFoundException into NoClassDefFoundError, which is unchecked, so the inline
   * caching expressions need no try block.
   */
  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
