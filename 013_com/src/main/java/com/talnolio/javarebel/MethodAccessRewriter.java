/*
 * Rewrites java.lang.reflect.Method's own methods as they are visited, injecting calls to static
 * methods of the classes cached in loadingClass, methodHelperClass and java5HelperClass. visitCode
 * gives invoke a prologue: when isLoading is false and isVersionedMethod is true, it makes the
 * method accessible and, unless isAbstractMethod is true, returns through invokeReflection without
 * running the original body. visitInsn adjusts the value on the stack before the returns of
 * several query methods. Methods matched by isReflectionAccessor are bracketed by startLoading at
 * entry, stopLoading before each ARETURN, and a catch-any handler from visitMaxs that calls
 * stopLoading and rethrows.
 */
package com.talnolio.javarebel;

/**
 * Accessor adapter for java.lang.reflect.Method.
 *
 * <p>Rewrites Method.invoke and the method accessors so versioned methods go
 * through the method helper.</p>
 *
 * <p>Opcodes are raw JVM values: 2 ICONST_M1, 3 ICONST_0, 4 ICONST_1, 21 ILOAD,
 * 25 ALOAD, 54 ISTORE, 58 ASTORE, 95 SWAP, 153 IFEQ, 154 IFNE, 159 IF_ICMPEQ,
 * 167 GOTO, 172 IRETURN, 176 ARETURN, 182 INVOKEVIRTUAL, 184 INVOKESTATIC,
 * 191 ATHROW.</p>
 */
public class MethodAccessRewriter extends MethodAdapter implements Opcodes {
    private String methodName;
    private String methodDesc;
    /**
     * Opens the range guarded by the visitMaxs handler. It is placed right after startLoading, and
     * only for reflection accessors.
     */
    private Label startLabel = new Label();
    private Label endLabel = new Label();
    
    /**
     * Resolved lazily by classForName and reused afterwards. Only their internal names or
     * descriptors are written into the generated code.
     */
    static Class methodClass;
    static Class loadingClass;
    static Class methodHelperClass;
    static Class resultClass;
    static Class java5HelperClass;

    /**
     * Wrap another method visitor.
     * @param mv the method visitor to wrap.
     */
    public MethodAccessRewriter(MethodVisitor mv, String name, String desc) {
        super(mv);
        this.methodName = name;
        this.methodDesc = desc;
    }

    public void visitCode() {
        super.visitCode();
        // Matches only the two exact invoke descriptors. IFNE jumps to l, the original body, while
        // isLoading is true, and IFEQ jumps there when isVersionedMethod is false.
        if (methodName.equals("invoke") && (methodDesc.equals("(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;") ||
            methodDesc.equals("(Ljava/lang/Object;[Ljava/lang/Object;I)Ljava/lang/Object;"))) {
            Label l = new Label();
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, l);

            emitIsVersionedCheck();
            mv.visitJumpInsn(153, l);

            // Only versioned (generated) methods are made accessible; other methods keep the
            // access checks of the original invoke body.
            mv.visitVarInsn(25, 0); // method
            // Pushes true, so the receiver gets setAccessible(true).
            mv.visitInsn(4);
            mv.visitMethodInsn(182, TypeDescriptor.getInternalName(methodClass == null ? (methodClass = MethodAccessRewriter.classForName("java.lang.reflect.Method")) : methodClass),
                "setAccessible", "(Z)V");

            // Accessibility is already set at this point, so an abstract versioned method still
            // reaches the original body, now accessible.
            emitIsAbstractCheck();
            mv.visitJumpInsn(154, l);

            // In both invoke descriptors, locals 1 and 2 are the target object and the argument
            // array. With the receiver added, they match invokeReflection's (Object, Object[],
            // Method) parameters.
            mv.visitVarInsn(25, 1);
            mv.visitVarInsn(25, 2);
            mv.visitVarInsn(25, 0); // method
            // The return type in the descriptor is built at rewrite time from the class cached in
            // resultClass.
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(methodHelperClass == null ? (methodHelperClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.al")) : methodHelperClass),
                "invokeReflection", new StringBuffer()
        .append("(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/reflect/Method;)")
        .append(TypeDescriptor.getDescriptor(resultClass == null ? (resultClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.cy")) : resultClass))
        .toString());

            // emitInvokerCall writes further code straight to mv after invokeReflection's result.
            // The ARETURN that follows returns whatever is then on top of the stack.
            ClassBytecodeHelper.emitInvokerCall(mv);

            mv.visitInsn(176);

            mv.visitLabel(l);
        } else if (isReflectionAccessor(methodName)) {
            // startLoading sits before startLabel, so it is not inside the range guarded by the
            // handler.
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "startLoading", "()V");
            mv.visitLabel(startLabel);
        }
    }

    public void visitInsn(int opcode) {
        // Same $$M$ handling as in FieldAccessRewriter, except that the original Class is also
        // kept when isAbstractMethod is true. Every path leaves one Class on the stack for the
        // ARETURN.
        if (opcode == 176 && methodName.equals("getDeclaringClass") && methodDesc.equals("()Ljava/lang/Class;")) {
            Label end = new Label();
            Label original = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, end);

            emitIsAbstractCheck();
            mv.visitJumpInsn(154, end);

            // reload the declaring class by the name preceding "$$M$" through its own class loader
            mv.visitVarInsn(58, 1); // Class declaringClass = method.getDeclaringClass();
            // Local 1 now holds the original Class for reuse on both paths. Locals 2 and 3 take
            // the name and the marker index.
            mv.visitVarInsn(25, 1); // declaringClass
            mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;");
            mv.visitVarInsn(58, 2); // String className = declaringClass.getName();
            mv.visitVarInsn(25, 2);
            mv.visitLdcInsn("$$M$");
            mv.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
            mv.visitVarInsn(54, 3); // int idx = className.indexOf("$$M$");
            mv.visitVarInsn(21, 3);
            mv.visitInsn(2);
            // If indexOf returns -1, no marker is present, and the stored Class is pushed at
            // original unchanged.
            mv.visitJumpInsn(159, original);
            mv.visitVarInsn(25, 2); // className
            mv.visitInsn(3);
            mv.visitVarInsn(21, 3);
            // For example, the name com.x.Foo$$M$1 yields index 9, and substring(0, 9) is
            // com.x.Foo.
            mv.visitMethodInsn(182, "java/lang/String", "substring", "(II)Ljava/lang/String;");
            mv.visitVarInsn(25, 1); // declaringClass
            mv.visitMethodInsn(182, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;");
            // SWAP reorders the stack to loader, name for the loadClass call.
            mv.visitInsn(95);
            mv.visitMethodInsn(182, "java/lang/ClassLoader", "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
            mv.visitJumpInsn(167, end);
            mv.visitLabel(original);
            mv.visitVarInsn(25, 1); // declaringClass
            mv.visitLabel(end);
        } else if (opcode == 172 && methodName.equals("getModifiers") && methodDesc.equals("()I")) {
            // getMethodModifiers(original, this) replaces the int only when isLoading and
            // isAbstractMethod are both false. Unlike the field rewriter, it does not test the
            // versioned check.
            Label normal = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, normal);

            emitIsAbstractCheck();
            mv.visitJumpInsn(154, normal);

            // better modifiers
            mv.visitVarInsn(25, 0); // method
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(methodHelperClass == null ? (methodHelperClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.al")) : methodHelperClass),
                "getMethodModifiers", "(ILjava/lang/reflect/Method;)I");
            mv.visitLabel(normal);
        } else if (opcode == 172 && methodName.equals("isSynthetic") && methodDesc.equals("()Z")) {
            // Only isLoading gates this branch. Otherwise isMethodSynthetic receives the original
            // boolean and the receiver for every method.
            Label normal = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, normal);
            mv.visitVarInsn(25, 0); // method
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(methodHelperClass == null ? (methodHelperClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.al")) : methodHelperClass),
                "isMethodSynthetic", "(ZLjava/lang/reflect/Method;)Z");
            mv.visitLabel(normal);
        } else if (opcode == 176 && methodName.equals("getName") && methodDesc.equals("()Ljava/lang/String;")) {
            // getMethodName runs only when isLoading is false, isVersionedMethod is true and
            // isAbstractMethod is false. Each of the three checks jumps to normal and keeps the
            // original String.
            Label normal = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, normal);
            emitIsVersionedCheck();
            mv.visitJumpInsn(153, normal);
            emitIsAbstractCheck();
            mv.visitJumpInsn(154, normal);
            mv.visitVarInsn(25, 0); // method
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(methodHelperClass == null ? (methodHelperClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.al")) : methodHelperClass),
                "getMethodName", "(Ljava/lang/String;Ljava/lang/reflect/Method;)Ljava/lang/String;");
            mv.visitLabel(normal);
        } else if (opcode == 176 && methodName.equals("getParameterTypes") && methodDesc.equals("()[Ljava/lang/Class;")) {
            // Uses the same three-way gating as getName, with getMethodParameterTypes taking the
            // original Class array and the receiver.
            Label normal = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, normal);
            emitIsVersionedCheck();
            mv.visitJumpInsn(153, normal);
            emitIsAbstractCheck();
            mv.visitJumpInsn(154, normal);
            mv.visitVarInsn(25, 0); // method
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(methodHelperClass == null ? (methodHelperClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.al")) : methodHelperClass),
                "getMethodParameterTypes", "([Ljava/lang/Class;Ljava/lang/reflect/Method;)[Ljava/lang/Class;");
            mv.visitLabel(normal);
        } else if (opcode == 176 && methodName.equals("getGenericParameterTypes") && methodDesc.equals("()[Ljava/lang/reflect/Type;")) {
            // stopLoading comes first because this name is also a reflection accessor. This branch
            // needs the exact descriptor; any other overload falls to the generic stopLoading
            // branch.
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "stopLoading", "()V");
            Label normal = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, normal);
            emitIsVersionedCheck();
            mv.visitJumpInsn(153, normal);
            emitIsAbstractCheck();
            mv.visitJumpInsn(154, normal);
            mv.visitVarInsn(25, 0); // method
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(java5HelperClass == null ? (java5HelperClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.java5.a")) : java5HelperClass),
                "getMethodGenericParameterTypes", "([Ljava/lang/reflect/Type;Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Type;");
            mv.visitLabel(normal);
        } else if (opcode == 176 && methodName.equals("getAnnotation")) {
            // Here IFNE skips the helper for versioned methods, so getMethodAnnotation runs only
            // when isVersionedMethod is false, the opposite of getName.
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "stopLoading", "()V");
            Label normal = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, normal);

            emitIsVersionedCheck();
            mv.visitJumpInsn(154, normal);

            // better annotations
            mv.visitVarInsn(25, 1); // annotationClass
            // The stack is now the original annotation, the requested class from local 1 and the
            // receiver, matching the (Annotation, Class, Method) descriptor.
            mv.visitVarInsn(25, 0); // method
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(methodHelperClass == null ? (methodHelperClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.al")) : methodHelperClass),
                "getMethodAnnotation", "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/reflect/Method;)Ljava/lang/annotation/Annotation;");

            mv.visitLabel(normal);
        } else if (opcode == 176 && methodName.equals("getDeclaredAnnotations")) {
            // Same gating as getAnnotation, with getMethodDeclaredAnnotations taking the original
            // array and the receiver.
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "stopLoading", "()V");
            Label normal = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, normal);

            emitIsVersionedCheck();
            mv.visitJumpInsn(154, normal);

            mv.visitVarInsn(25, 0); // method
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(methodHelperClass == null ? (methodHelperClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.al")) : methodHelperClass),
                "getMethodDeclaredAnnotations", "([Ljava/lang/annotation/Annotation;Ljava/lang/reflect/Method;)[Ljava/lang/annotation/Annotation;");

            mv.visitLabel(normal);
        } else if (opcode == 176 && isReflectionAccessor(methodName)) {
            // The specific branches above come first, so each return of these accessors emits
            // stopLoading exactly once.
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "stopLoading", "()V");
        }

        // The original instruction always follows any injected code, so the injected code sees the
        // return value on the stack.
        super.visitInsn(opcode);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        if (isReflectionAccessor(methodName)) {
            // on any exception stop loading and rethrow
            mv.visitLabel(endLabel);
            // Emitted after the whole body, so the guarded range from startLabel reaches past
            // every original and injected instruction.
            mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingClass == null ? (loadingClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "stopLoading", "()V");
            mv.visitInsn(191);
            // A null type catches any Throwable. stopLoading leaves the exception on the stack,
            // and ATHROW rethrows it.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
        }

        super.visitMaxs(maxStack, maxLocals);
    }

    /**
     * Pushes a boolean for the IFEQ or IFNE that the caller emits next. Local 0 is the receiver
     * Method.
     */
    private void emitIsVersionedCheck() {
        mv.visitVarInsn(25, 0); // method
        mv.visitMethodInsn(184, TypeDescriptor.getInternalName(methodHelperClass == null ? (methodHelperClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.al")) : methodHelperClass),
            "isVersionedMethod", "(Ljava/lang/reflect/Method;)Z");
    }

    private void emitIsAbstractCheck() {
        mv.visitVarInsn(25, 0); // method
        mv.visitMethodInsn(184, TypeDescriptor.getInternalName(methodHelperClass == null ? (methodHelperClass = MethodAccessRewriter.classForName("com.talnolio.javarebel.al")) : methodHelperClass),
            "isAbstractMethod", "(Ljava/lang/reflect/Method;)Z");
    }

    /**
     * Matches eight names, by name only, so every overload of them is bracketed with startLoading
     * and stopLoading.
     */
    private static boolean isReflectionAccessor(String methodName) {
        return methodName.equals("getAnnotation") || methodName.equals("getDeclaredAnnotations") || methodName.equals("getDefaultValue") ||
            methodName.equals("getParameterAnnotations") || methodName.equals("getGenericReturnType") || methodName.equals("getGenericParameterTypes") ||
            methodName.equals("getGenericExceptionTypes") || methodName.equals("getTypeParameters");
    }

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError with the same message,
     * so lookups can run inside expressions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
