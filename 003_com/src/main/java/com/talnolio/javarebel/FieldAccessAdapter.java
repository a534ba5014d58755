/*
 * Instruments reflective field methods so that reads, writes and metadata queries can be handed to
 * static methods of class jG. visitCode prepends a prologue to get, set, their primitive variants,
 * getAnnotation and getDeclaredAnnotations. visitInsn instead changes the value just before each
 * return of getDeclaringClass and getModifiers. Each prologue jumps to an end label before the
 * original code when a BytecodeHelpers guard or the isVersioned check sends it there. The helper
 * descriptors take a java.lang.reflect.Field where this is loaded.
 */
package com.talnolio.javarebel;

public class FieldAccessAdapter extends ForwardingVisitor2 implements Opcodes {

    private String methodName;
    private String methodDesc;

    /**
     * InstructionEmitter over the same mv, used for descriptor-dependent work (argument loads,
     * boxing, unboxing, typed returns); plain instructions go to mv directly.
     */
    private InstructionEmitter writer;

    /**
     * Cached jG class, filled by loadClass on first use and shared by all instances.
     */
    static Class accessorClass;

    public FieldAccessAdapter(MethodEmitter mv, int access, String methodName, String methodDesc) {
        super(mv);
        writer = new InstructionEmitter(mv, access, methodName, methodDesc);
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    /**
     * Each redirecting prologue ends in its own return, so the original body after end runs only
     * when a guard or, for the accessors, isVersioned jumps there.
     */
    public void visitCode() {
        super.visitCode();

        // Both get descriptors match; the extra int argument of get(Object,int) is not passed on.
        if (methodName.equals("get") && (methodDesc
                .equals("(Ljava/lang/Object;)Ljava/lang/Object;") || methodDesc
                .equals("(Ljava/lang/Object;I)Ljava/lang/Object;"))) {
            // checkAndSetAccessibility(field, target) comes before the guards, so it runs on every
            // call, even when the original body does the read.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "checkAndSetAccessibility",
                    "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");

            Label end = new Label();
            BytecodeHelpers.emitDebugGuard(writer, end);
            BytecodeHelpers.emitActiveCheck(writer, end);
            // Falls back to the original body when isVersioned is false for this field.
            jumpIfNotVersioned(end);

            // otherwise
            writer.loadArg(0);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "getValue",
                    "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");
            mv.visitInsn(ARETURN);
            mv.visitLabel(end);
        }
        else if (methodName.equals("getBoolean") || methodName.equals("getByte") || methodName.equals("getChar") || methodName
                .equals("getShort") || methodName.equals("getInt") || methodName.equals("getLong") || methodName
                .equals("getFloat") || methodName.equals("getDouble")) {
            // Primitive getters are matched by name alone, whatever their descriptor.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "checkAndSetAccessibility",
                    "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");

            Label end = new Label();
            BytecodeHelpers.emitDebugGuard(writer, end);
            BytecodeHelpers.emitActiveCheck(writer, end);
            jumpIfNotVersioned(end);

            // otherwise
            writer.loadArg(0);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "getValue",
                    "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");
            // getValue yields an Object, so it is unboxed to the descriptor's return type before
            // returning; for getInt, (Ljava/lang/Object;)I, that type is int.
            writer.unbox(DescriptorUtil.getReturnType(methodDesc));
            writer.returnValue();
            mv.visitLabel(end);
        }
        else if (methodName.equals("set") && (methodDesc
                .equals("(Ljava/lang/Object;Ljava/lang/Object;)V") || methodDesc
                .equals("(Ljava/lang/Object;Ljava/lang/Object;I)V"))) {
            // Both set descriptors match; setValue receives target, new value and field in that
            // order, and the prologue returns void.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "checkAndSetAccessibility",
                    "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");

            Label end = new Label();
            BytecodeHelpers.emitDebugGuard(writer, end);
            BytecodeHelpers.emitActiveCheck(writer, end);
            jumpIfNotVersioned(end);

            // otherwise
            writer.loadArg(0);
            writer.loadArg(1);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "setValue",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");
            mv.visitInsn(RETURN);
            mv.visitLabel(end);
        }
        else if (methodName.equals("setBoolean") || methodName.equals("setByte") || methodName.equals("setChar") || methodName
                .equals("setShort") || methodName.equals("setInt") || methodName.equals("setLong") || methodName
                .equals("setFloat") || methodName.equals("setDouble")) {
            // Primitive setters, matched by name alone, make the same call as set once the value
            // is boxed.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "checkAndSetAccessibility",
                    "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");

            Label end = new Label();
            BytecodeHelpers.emitDebugGuard(writer, end);
            BytecodeHelpers.emitActiveCheck(writer, end);
            jumpIfNotVersioned(end);

            // otherwise
            writer.loadArg(0);
            writer.loadArg(1);
            // Argument type 1 is the value; for setLong, (Ljava/lang/Object;J)V, it is J, so the
            // long is boxed before setValue.
            writer.box(DescriptorUtil.getArgumentTypes(methodDesc)[1]);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "setValue",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");
            mv.visitInsn(RETURN);
            mv.visitLabel(end);
        }
        else if (methodName.equals("getAnnotation")) {
            // getAnnotation is matched by name only and has the guards but no accessibility or
            // isVersioned step; the annotation class is passed straight to jG.
            Label end = new Label();
            BytecodeHelpers.emitDebugGuard(writer, end);
            BytecodeHelpers.emitActiveCheck(writer, end);

            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "getAnnotation",
                    "(Ljava/lang/reflect/Field;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
            mv.visitInsn(ARETURN);

            mv.visitLabel(end);
        }
        else if (methodName.equals("getDeclaredAnnotations")) {
            // Same pattern for getDeclaredAnnotations, passing only this field.
            Label end = new Label();
            BytecodeHelpers.emitDebugGuard(writer, end);
            BytecodeHelpers.emitActiveCheck(writer, end);

            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "getDeclaredAnnotations",
                    "(Ljava/lang/reflect/Field;)[Ljava/lang/annotation/Annotation;");
            mv.visitInsn(ARETURN);

            mv.visitLabel(end);
        }
    }

    /**
     * These patches run at each matching return, so the original body always computes its value
     * first.
     */
    public void visitInsn(int opcode) {

        if (opcode == ARETURN && methodName.equals("getDeclaringClass") && methodDesc
                .equals("()Ljava/lang/Class;")) {
            // The stack holds the original Class. If a guard jumps to end, that Class is returned;
            // otherwise getDeclaringClass(original, field) replaces it, so both paths reach the
            // return with one Class.
            Label end = new Label();
            BytecodeHelpers.emitDebugGuard(writer, end);
            BytecodeHelpers.emitActiveCheck(mv, end);

            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "getDeclaringClass",
                    "(Ljava/lang/Class;Ljava/lang/reflect/Field;)Ljava/lang/Class;");

            mv.visitLabel(end);
        }
        else if (opcode == IRETURN && methodName.equals("getModifiers") && methodDesc
                .equals("()I")) {
            // Same for the int modifiers: getModifiers(original, field) consumes the original int
            // and leaves its own.
            Label end = new Label();
            BytecodeHelpers.emitDebugGuard(writer, end);
            BytecodeHelpers.emitActiveCheck(writer, end);

            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                    "getModifiers",
                    "(ILjava/lang/reflect/Field;)I");
            mv.visitJumpInsn(GOTO, end);
            mv.visitLabel(end);
        }

        // The original return opcode is always forwarded, returning either the original or the
        // replaced value.
        super.visitInsn(opcode);
    }

    /**
     * Emits a branch to end taken when jG.isVersioned(this) is false; nothing needs to be on the
     * stack.
     */
    private void jumpIfNotVersioned(Label end) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC,
                DescriptorUtil.getInternalName(accessorClass == null ? (accessorClass = loadClass("com.talnolio.javarebel.jG")) : accessorClass),
                "isVersioned",
                "(Ljava/lang/reflect/Field;)Z");
        mv.visitJumpInsn(IFEQ, end);
    }

    /**
     * Loads class by name.
     *
     * @param name Class name to load.
     * @return Loaded class.
     */
    static Class loadClass(String name) {
        // A missing class becomes an unchecked NoClassDefFoundError.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
