/*
 * Decides once whether the JVM rejects a generated class whose constructor calls a different
 * superclass constructor in each branch. It builds that class as bytecode, defines it through a
 * fresh ByteArrayClassLoader and instantiates it, and any throwable counts as rejection. The
 * answer is cached in a static field.
 */
package com.talnolio.javarebel;

public class VerifierProbe {

    /**
     * null means not yet probed; afterwards the field holds the cached answer.
     */
    private static Boolean verifierSupported = null;

    /**
     * @return true if the generated test class fails to load or instantiate, false otherwise
     *         (also false when java.nio.file.Path is not available).
     */
    public static boolean isVerifierSupported() {
        if (verifierSupported == null) {
            // Without java.nio.file.Path the probe is skipped and false is cached.
            if (!hasNioPath()) {
                return verifierSupported = false;
            }
            try {
                String testClassName = "com/talnolio/javarebel/verify/SuperInitInBranch";
                byte[] bytecode = generateTestClass(testClassName);
                // Each probe uses a new loader, so the test class is defined only there.
                ByteArrayClassLoader cl = new ByteArrayClassLoader();
                Class<?> cls = cl.defineFromBytes(testClassName.replace('/', '.'), bytecode);
                // Instantiating runs the constructor; a rejection at define time or here lands in
                // the same catch.
                cls.newInstance();
                verifierSupported = false;
            } catch (Throwable e) {
                verifierSupported = true;
            }
        }
        return verifierSupported;
    }

    private static byte[] generateTestClass(String testClassName) {
        Object[] noStack = new Object[0];
        // With flags 0, the frames and the maximum stack and local sizes are written by hand
        // below.
        ClassWriter cw = new ClassWriter(0);

        // Extending ArrayList gives each branch a real superclass constructor to call: the
        // no-argument one and the int-capacity one.
        cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC + Opcodes.ACC_SYNTHETIC, testClassName, null, "java/util/ArrayList", null);

        Label elseLabel = new Label();
        Label addLabel = new Label();
        { //constructor that calls a different super constructor in each branch of a runtime condition
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            mv.visitCode();
            mv.visitFrame(Opcodes.F_NEW, 1, new Object[]{Opcodes.UNINITIALIZED_THIS}, 0, noStack);
            // The branch tests (int) currentTimeMillis() + 1, which is zero only when the low 32
            // bits of the time are all ones, so the path is chosen at runtime.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
            mv.visitInsn(Opcodes.L2I);
            mv.visitInsn(Opcodes.ICONST_1);
            mv.visitInsn(Opcodes.IADD);
            mv.visitJumpInsn(Opcodes.IFEQ, elseLabel);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V", false);
            // After the super call, this is an initialized instance of the test class, and the
            // frame at addLabel records that.
            mv.visitFrame(Opcodes.F_NEW, 1, new Object[]{testClassName}, 0, noStack);
            mv.visitLabel(addLabel);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/ArrayList", "add", "(Ljava/lang/Object;)Z", false);
            mv.visitInsn(Opcodes.POP);
            mv.visitInsn(Opcodes.RETURN);
            // The frame at elseLabel keeps this uninitialized because no super call has run on
            // that path.
            mv.visitFrame(Opcodes.F_NEW, 1, new Object[]{Opcodes.UNINITIALIZED_THIS}, 0, noStack);
            mv.visitLabel(elseLabel);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitIntInsn(Opcodes.BIPUSH, 15);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "(I)V", false);
            // Both paths meet at addLabel, which adds this.getClass() to the list and returns.
            mv.visitJumpInsn(Opcodes.GOTO, addLabel);
            mv.visitMaxs(3, 1);
            mv.visitEnd();
        }

        cw.visitEnd();

        return cw.toByteArray();
    }

    private static boolean hasNioPath() {
        try {
            // A null loader means the bootstrap loader, and false means the class is not
            // initialized.
            Class.forName("java.nio.file.Path", false, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
