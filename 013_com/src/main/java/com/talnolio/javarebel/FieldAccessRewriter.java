/*
 * Rewrites the bytecode of java.lang.reflect.Field's own methods as they are visited, injecting
 * calls to static methods of the classes cached in fieldHelperClass and loadingClass. visitCode
 * gives get, set and the primitive getters and setters a prologue: when isVersionedField is true,
 * it diverts to getField or setField and returns, and otherwise it falls through to the untouched
 * body. visitInsn adjusts the value already on the stack just before the return instructions of
 * getDeclaringClass, getModifiers and the annotation accessors. For methods matched by
 * isAnnotationAccessor, visitCode, visitInsn and visitMaxs together emit startLoading at entry,
 * stopLoading before each ARETURN, and a catch-any handler that calls stopLoading and rethrows.
 */
package com.talnolio.javarebel;

/**
 * Accessor adapter for java.lang.reflect.Field.
 *
 * <p>Rewrites the field accessors so versioned fields go through the field helper.</p>
 *
 * <p>Opcodes are raw JVM values: 2 ICONST_M1, 3 ICONST_0, 21 ILOAD, 25 ALOAD,
 * 54 ISTORE, 58 ASTORE, 95 SWAP, 153 IFEQ, 154 IFNE, 159 IF_ICMPEQ, 167 GOTO,
 * 172 IRETURN, 176 ARETURN, 177 RETURN, 182 INVOKEVIRTUAL, 184 INVOKESTATIC,
 * 191 ATHROW.</p>
 */
public class FieldAccessRewriter extends MethodAdapter implements Opcodes {
    private String methodName;
    private String methodDesc;
    /**
     * Placed just after the startLoading call, so it opens the range guarded by the handler from
     * visitMaxs; it is used only for annotation accessors.
     */
    private Label startLabel = new Label();
    /**
     * Both the handler entry emitted in visitMaxs and the exclusive end of the guarded range.
     */
    private Label endLabel = new Label();
    /**
     * Built on the wrapped visitor mv rather than on this adapter, so the code it emits never
     * passes through this adapter's visitInsn.
     */
    private GeneratorAdapter generator;

    /**
     * Resolved lazily by classForName on first use and then reused. Only their internal names go
     * into the emitted code, so the named classes must be loadable from this class at rewrite
     * time.
     */
    static Class fieldHelperClass;
    static Class loadingClass;

    /**
     * Wrap another method visitor.
     * @param mv the method visitor to wrap.
     */
    public FieldAccessRewriter(CodeVisitor mv, int access, String name, String desc) {
        super(mv);
        this.generator = new GeneratorAdapter(mv, access, name, desc);
        this.methodName = name;
        this.methodDesc = desc;
    }

    public void visitCode() {
        super.visitCode();
        // Matches only these two exact descriptors. The prologue pushes isVersionedField(this),
        // and IFEQ jumps to l, where the original body starts. Otherwise the result of getField is
        // returned and the original body never runs.
        if (methodName.equals("get") && (methodDesc.equals("(Ljava/lang/Object;)Ljava/lang/Object;") || methodDesc.equals("(Ljava/lang/Object;I)Ljava/lang/Object;"))) {
            Label l = new Label();
            // check if needs virtualizing, and if not jump to the original field get.
            emitVersionCheck();
            mv.visitJumpInsn(153, l);
            // virtual field get
            generator.loadArg(0); // object
            mv.visitVarInsn(25, 0); // field
            // The stack now holds the first declared argument and then the receiver Field,
            // matching the (Object, Field) descriptor. ARETURN returns getField's result
            // unchanged.
            mv.visitMethodInsn(184, Descriptors.internalName(fieldHelperClass == null ? (fieldHelperClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.al")) : fieldHelperClass),
                "getField", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");
            mv.visitInsn(176);
            // original field get
            mv.visitLabel(l);
        } else if (methodName.equals("getBoolean") || methodName.equals("getByte") || methodName.equals("getChar") || methodName.equals("getShort") ||
            methodName.equals("getInt") || methodName.equals("getLong") || methodName.equals("getFloat") || methodName.equals("getDouble")) {
            // The eight primitive getters are matched by name alone, whatever their descriptor.
            // The diverted path is the one used for get, except that the Object from getField is
            // converted to the primitive.
            Label l = new Label();
            // check if needs virtualizing, and if not jump to the original field get.
            emitVersionCheck();
            mv.visitJumpInsn(153, l);
            // virtual field get
            generator.loadArg(0); // object
            mv.visitVarInsn(25, 0); // field
            mv.visitMethodInsn(184, Descriptors.internalName(fieldHelperClass == null ? (fieldHelperClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.al")) : fieldHelperClass),
                "getField", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");
            // cast to the primitive
            generator.unbox(Descriptors.returnType(methodDesc));

            // The return instruction follows methodDesc. For example, getLong with descriptor
            // (Ljava/lang/Object;)J unboxes the Object to long and returns it as a long.
            generator.returnValue();
            // original field get
            mv.visitLabel(l);
        } else if (methodName.equals("set") && (methodDesc.equals("(Ljava/lang/Object;Ljava/lang/Object;)V") || methodDesc.equals("(Ljava/lang/Object;Ljava/lang/Object;I)V"))) {
            // When isVersionedField is true, the method calls setField(obj, value, this) and
            // returns void, skipping the original body. Otherwise IFEQ resumes at l.
            Label l = new Label();
            // check if needs virtualizing, and if not jump to the original field set.
            emitVersionCheck();
            mv.visitJumpInsn(153, l);
            // virtual field set
            generator.loadArg(0); // object
            generator.loadArg(1); // value
            mv.visitVarInsn(25, 0); // field
            mv.visitMethodInsn(184, Descriptors.internalName(fieldHelperClass == null ? (fieldHelperClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.al")) : fieldHelperClass),
                "setField", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");
            mv.visitInsn(177);
            // original field set
            mv.visitLabel(l);
        } else if (methodName.equals("setBoolean") || methodName.equals("setByte") || methodName.equals("setChar") || methodName.equals("setShort") ||
            methodName.equals("setInt") || methodName.equals("setLong") || methodName.equals("setFloat") || methodName.equals("setDouble")) {
            Label l = new Label();
            // check if needs virtualizing, and if not jump to the original field set.
            emitVersionCheck();
            mv.visitJumpInsn(153, l);
            // virtual field set
            generator.loadArg(0); // object
            generator.loadArg(1); // value
            // Derives the primitive parameter type from the descriptor. For setInt with
            // (Ljava/lang/Object;I)V, the text between the first ';' and ')' is I, and
            // returnType("()I") yields int, so the int is boxed before setField.
            generator.box(Descriptors.returnType("()" + methodDesc.substring(methodDesc.indexOf(';') + 1, methodDesc.indexOf(')'))));
            mv.visitVarInsn(25, 0); // field
            mv.visitMethodInsn(184, Descriptors.internalName(fieldHelperClass == null ? (fieldHelperClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.al")) : fieldHelperClass),
                "setField", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");
            mv.visitInsn(177);
            // original field set
            mv.visitLabel(l);
        } else if (isAnnotationAccessor(methodName)) {
            // startLoading runs before startLabel is placed, so an exception thrown by
            // startLoading itself lies outside the guarded range.
            mv.visitMethodInsn(184, Descriptors.internalName(loadingClass == null ? (loadingClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass),
                "startLoading", "()V");
            mv.visitLabel(startLabel);
        }
    }

    public void visitInsn(int opcode) {
        // Runs at each ARETURN of getDeclaringClass, when the Class computed by the original body
        // is already on the stack. Every path below leaves exactly one Class there for the return.
        if (opcode == 176 && methodName.equals("getDeclaringClass") && methodDesc.equals("()Ljava/lang/Class;")) {
            Label end = new Label();
            Label original = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, Descriptors.internalName(loadingClass == null ? (loadingClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            // IFNE keeps the original Class unchanged while isLoading is true.
            mv.visitJumpInsn(154, end);

            // reload the declaring class by the name preceding "$$M$" through its own class loader
            mv.visitVarInsn(58, 1); // Class declaringClass = field.getDeclaringClass();
            // Local 1 now holds the Class, so both paths can reread it. Locals 2 and 3 then take
            // the class name and the marker index.
            mv.visitVarInsn(25, 1); // declaringClass
            mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;");
            mv.visitVarInsn(58, 2); // String className = declaringClass.getName();
            mv.visitVarInsn(25, 2);
            mv.visitLdcInsn("$$M$");
            mv.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
            mv.visitVarInsn(54, 3); // int idx = className.indexOf("$$M$");
            mv.visitVarInsn(21, 3);
            mv.visitInsn(2);
            // Compares the index with -1. If the name has no marker, the stored Class is pushed at
            // original and returned as it is.
            mv.visitJumpInsn(159, original);
            mv.visitVarInsn(25, 2); // className
            mv.visitInsn(3);
            mv.visitVarInsn(21, 3);
            // For example, for the name com.x.Foo$$M$1 the index is 9, so substring(0, 9) gives
            // com.x.Foo.
            mv.visitMethodInsn(182, "java/lang/String", "substring", "(II)Ljava/lang/String;");
            mv.visitVarInsn(25, 1); // declaringClass
            mv.visitMethodInsn(182, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;");
            // SWAP turns the stack from name, loader into loader, name, which is the
            // receiver-then-argument order that loadClass needs.
            mv.visitInsn(95);
            mv.visitMethodInsn(182, "java/lang/ClassLoader", "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
            // The Class returned by loadClass replaces the original as the return value.
            mv.visitJumpInsn(167, end);
            mv.visitLabel(original);
            mv.visitVarInsn(25, 1); // declaringClass
            mv.visitLabel(end);
        } else if (opcode == 172 && methodName.equals("getModifiers") && methodDesc.equals("()I")) {
            Label normal = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, Descriptors.internalName(loadingClass == null ? (loadingClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, normal);
            emitVersionCheck();
            mv.visitJumpInsn(154, normal);
            // better modifiers
            mv.visitVarInsn(25, 0); // field
            mv.visitMethodInsn(184, Descriptors.internalName(fieldHelperClass == null ? (fieldHelperClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.al")) : fieldHelperClass),
                "getFieldModifiers", "(ILjava/lang/reflect/Field;)I");
            mv.visitLabel(normal);
        } else if (opcode == 176 && methodName.equals("getAnnotation")) {
            // stopLoading runs first and ends the startLoading from visitCode on this normal
            // return. The isLoading test that follows therefore sees the state after that call.
            mv.visitMethodInsn(184, Descriptors.internalName(loadingClass == null ? (loadingClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "stopLoading", "()V");
            Label normal = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, Descriptors.internalName(loadingClass == null ? (loadingClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, normal);

            emitVersionCheck();
            // As with getModifiers, IFNE skips the helper when isVersionedField is true, keeping
            // the original annotation.
            mv.visitJumpInsn(154, normal);

            // better annotations
            mv.visitVarInsn(25, 1); // annotationClass
            mv.visitVarInsn(25, 0); // field
            mv.visitMethodInsn(184, Descriptors.internalName(fieldHelperClass == null ? (fieldHelperClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.al")) : fieldHelperClass),
                "getFieldAnnotation", "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/reflect/Field;)Ljava/lang/annotation/Annotation;");

            mv.visitLabel(normal);
        } else if (opcode == 176 && methodName.equals("getDeclaredAnnotations")) {
            // Uses the same pattern as getAnnotation, but getFieldDeclaredAnnotations takes only
            // the original array and the receiver.
            mv.visitMethodInsn(184, Descriptors.internalName(loadingClass == null ? (loadingClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "stopLoading", "()V");
            Label normal = new Label();
            // skip while loading is in progress
            mv.visitMethodInsn(184, Descriptors.internalName(loadingClass == null ? (loadingClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "isLoading", "()Z");
            mv.visitJumpInsn(154, normal);

            emitVersionCheck();
            mv.visitJumpInsn(154, normal);

            mv.visitVarInsn(25, 0); // field
            mv.visitMethodInsn(184, Descriptors.internalName(fieldHelperClass == null ? (fieldHelperClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.al")) : fieldHelperClass),
                "getFieldDeclaredAnnotations", "([Ljava/lang/annotation/Annotation;Ljava/lang/reflect/Field;)[Ljava/lang/annotation/Annotation;");

            mv.visitLabel(normal);
        } else if (opcode == 176 && isAnnotationAccessor(methodName)) {
            // Here only getDefaultValue and getGenericType remain. The other two accessors are
            // caught by the earlier branches, so stopLoading is emitted once per return.
            mv.visitMethodInsn(184, Descriptors.internalName(loadingClass == null ? (loadingClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "stopLoading", "()V");
        }

        // The original instruction is always passed on after any injected code, so the injected
        // code runs with the return value still on the stack.
        super.visitInsn(opcode);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        if (isAnnotationAccessor(methodName)) {
            // on any exception stop loading and rethrow
            mv.visitLabel(endLabel);
            // The handler is emitted here, after the whole body, so the guarded range covers every
            // original and injected instruction.
            mv.visitMethodInsn(184, Descriptors.internalName(loadingClass == null ? (loadingClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.aP")) : loadingClass), "stopLoading", "()V");
            mv.visitInsn(191);
            // A null type catches any Throwable. On entry the exception is on the stack,
            // stopLoading leaves it there, and ATHROW rethrows it.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
        }
        
        super.visitMaxs(maxStack, maxLocals);
    }

    // Pushes isVersionedField(this) for the reflected field
    private void emitVersionCheck() {
        // Local 0 is the receiver Field. The boolean this leaves on the stack is consumed by the
        // IFEQ or IFNE the caller emits next.
        mv.visitVarInsn(25, 0);
        mv.visitMethodInsn(184, Descriptors.internalName(fieldHelperClass == null ? (fieldHelperClass = FieldAccessRewriter.classForName("com.talnolio.javarebel.al")) : fieldHelperClass),
            "isVersionedField", "(Ljava/lang/reflect/Field;)Z");
    }

    /**
     * Matches by name only, so every overload with one of these four names gets the startLoading
     * and stopLoading bracketing.
     */
    private static boolean isAnnotationAccessor(String methodName) {
        return methodName.equals("getAnnotation") || methodName.equals("getDeclaredAnnotations") || methodName.equals("getDefaultValue") ||
               methodName.equals("getGenericType");
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError with the same message, so
     * the lazy lookups can run inside expressions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
