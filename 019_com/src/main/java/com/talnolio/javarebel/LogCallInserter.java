package com.talnolio.javarebel;

/**
 * Inserts a static call at method entry, passing this or the class name, the method name and the
 * boxed arguments. It also inserts a no-argument call at every exit, normal or by exception.
 */
class LogCallInserter extends TryFinallyAdviceAdapter implements Opcodes {

    public static final String LOG_DESC_OBJECT_ARGS = "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;)V";
    public static final String LOG_DESC_ARGS = "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V";
    public static final String LOG_DESC_MESSAGE = "(Ljava/lang/Object;Ljava/lang/String;)V";
    public static final String VOID_NO_ARGS_DESC = "()V";

    private final int access;
    private final String className;
    private final String methodName;
    private final TypeDescriptor[] argTypes;

    public LogCallInserter(MethodVisitor mv, int acc, String klass, String methodName, String desc) {
        super(mv);
        this.access = acc;
        this.className = klass;
        this.methodName = methodName;
        this.argTypes = TypeDescriptor.getArgumentTypes(desc);
    }

    /**
     * Three entry variants exist: instance with arguments, instance without, and static with
     * arguments. A static method with no arguments gets no entry call, and emitExitCode skips
     * exactly that case, so entry and exit calls stay paired.
     */
    @Override
    protected void emitEnterCode() {
        // 8 = ACC_STATIC
        if ((access & ACC_STATIC) == 0 && argTypes.length != 0) {

            mv.visitVarInsn(ALOAD, 0); // ALOAD this
            mv.visitLdcInsn(methodName);

            pushArguments(false);

            mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(XRebelIntegration.class), "pushFrame", LOG_DESC_OBJECT_ARGS);

        } else if ((access & ACC_STATIC) == 0) {

            mv.visitVarInsn(ALOAD, 0); // ALOAD this
            mv.visitLdcInsn(methodName);

            mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(XRebelIntegration.class), "pushFrame", LOG_DESC_MESSAGE);

        } else if (argTypes.length != 0) {

            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);

            pushArguments(true);

            mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(XRebelIntegration.class), "pushFrame", LOG_DESC_ARGS);

        } else {
            // no need to create the method stack, no arguments, end of story
        }
    }

    private void pushArguments(boolean isStatic) {
        pushIntConstant(mv, argTypes.length);
        mv.visitTypeInsn(ANEWARRAY, "java/lang/Object"); // ANEWARRAY: and so create the array

        // Instance methods keep this in local slot 0, so their arguments start at slot 1.
        int slotNr = isStatic ? 0 : 1; // account for THIS

        for (int i = 0; i < argTypes.length; i++) {
            final TypeDescriptor currentType = argTypes[i];

            mv.visitInsn(DUP); // DUP: we'd like to add one more item into the array
            pushIntConstant(mv, i);
            mv.visitVarInsn(currentType.getOpcode(ILOAD), slotNr); // ILOAD adjusted to the argument's type

            // A one-character descriptor is a primitive type. It must be boxed before it can go
            // into the Object array.
            if (currentType.getDescriptor().length() == 1) {
                final PrimitiveBoxType bp = PrimitiveBoxType.valueOf(currentType.getDescriptor());
                bp.emitBox(mv);
            }

            mv.visitInsn(AASTORE); // AASTORE: the array will keep a store to our shiny new value

            // Slots advance by each argument's size(), so a wider argument shifts the slots of
            // every argument after it.
            slotNr += currentType.getSize();
        }
    }

    private void pushIntConstant(MethodVisitor mv, int n) {
        // Picks the shortest instruction. -1..5 map to ICONST_M1..ICONST_5 (opcodes 2..8): n=4
        // gives 3+4=7. Values outside the short range go through the constant pool via ldc.
        if (n >= -1 && n <= 5) {
            mv.visitInsn(ICONST_0 + n); // ICONST_0 + n
        } else if (n >= Byte.MIN_VALUE && n <= Byte.MAX_VALUE) {
            mv.visitIntInsn(BIPUSH, n);
        } else if (n >= Short.MIN_VALUE && n <= Short.MAX_VALUE) {
            mv.visitIntInsn(SIPUSH, n);
        } else {
            mv.visitLdcInsn(new Integer(n));
        }
    }

    @Override
    protected void emitExitCode() {
        if ((access & ACC_STATIC) != 0 && argTypes.length == 0) {
            return;
        } else {
            mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(XRebelIntegration.class), "popFrame", VOID_NO_ARGS_DESC);
        }
    }

}
