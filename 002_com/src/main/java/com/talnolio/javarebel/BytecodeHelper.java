/*
 * Static helpers that emit bytecode for the rewriting visitors: int constants in their shortest
 * form, reloading parameters from their local slots, Object[] and Class[] arrays built from them,
 * and class constants. The rewrite methods return true once they have emitted replacement code, so
 * the caller emits the original instruction only on false. rewriteFieldOrMethod and
 * rewriteWithDefaultRewriter leave that choice to HookRegistry2 and ClassHook.
 */
package com.talnolio.javarebel;

public class BytecodeHelper {
    /**
     * The ObjectComparisonForwarding helper leaves a value that IFEQ or IFNE then tests against
     * the same label; any other opcode emits nothing and returns false.
     */
    public static boolean rewriteReferenceCompare(MethodVisitor mv, int cmp, Label label) {
        if (cmp == Opcodes.IF_ACMPEQ) {
            ObjectComparisonForwarding.emitIfAcmp(mv);
            mv.visitJumpInsn(Opcodes.IFEQ, label);
            return true;
        }
        if (cmp == Opcodes.IF_ACMPNE) {
            ObjectComparisonForwarding.emitIfAcmp(mv);
            mv.visitJumpInsn(Opcodes.IFNE, label);
            return true;
        }
        return false;
    }

    public static boolean rewriteFieldOrMethod(MethodVisitor mv, int opcode, String owner, String name, String desc, HookContext hookContext) {
        return HookRegistry2.dispatchInstruction(mv, opcode, owner, name, desc, hookContext);
    }

    public static boolean rewriteWithDefaultRewriter(MethodVisitor mv, int opcode, String owner, String name, String desc, HookContext hookContext) {
        return ClassHook.getInstance().rewriteInstruction(mv, opcode, owner, name, desc, hookContext);
    }

    /**
     * Casts the current instance to the class named by THROWABLE_NAME and always reports the
     * instruction as handled.
     */
    public static boolean rewriteCheckCast(MethodVisitor mv) {
        OriginForwarding.emitGetCurrentInstance(mv);
        mv.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.THROWABLE_NAME);
        return true;
    }

    /**
     * -1 uses ICONST_0 + v, which lands on ICONST_M1 just below ICONST_0; 100 uses BIPUSH, 1000
     * SIPUSH, and 40000 falls back to an LDC constant.
     */
    public static void pushInt(MethodVisitor mv, int v) {
        if (v >= -1 && v <= 5) {
            mv.visitInsn(Opcodes.ICONST_0 + v);
        } else if (v >= -128 && v <= 127) {
            mv.visitIntInsn(Opcodes.BIPUSH, v);
        } else if (v >= -32768 && v <= 32767) {
            mv.visitIntInsn(Opcodes.SIPUSH, v);
        } else {
            mv.visitLdcInsn(Integer.valueOf(v));
        }
    }

    public static int loadArgumentsAndReturnNext(MethodVisitor methodVisitor, TypeDescriptor[] args, boolean isStatic) {
        int slot = isStatic ? 0 : 1;
        for (TypeDescriptor arg : args) {
            int opcode = arg.getOpcode(Opcodes.ILOAD);
            methodVisitor.visitVarInsn(opcode, slot);
            slot += arg.getSize();
        }
        return slot;
    }

    public static void loadArguments(MethodVisitor methodVisitor, TypeDescriptor[] args, boolean isStatic) {
        int slot = isStatic ? 0 : 1;
        for (TypeDescriptor arg : args) {
            loadArgument(methodVisitor, arg, slot);
            slot += arg.getSize();
        }
    }

    /**
     * Single-character descriptors are primitives and are boxed right after loading, so the stack
     * always ends with a reference.
     */
    public static void loadArgument(MethodVisitor methodVisitor, TypeDescriptor arg, int slot) {
        int opcode = arg.getOpcode(Opcodes.ILOAD);
        methodVisitor.visitVarInsn(opcode, slot);
        if (isSingleChar(arg.getDescriptor())) {
            PrimitiveType.valueOf(arg.getDescriptor()).emitBox(methodVisitor);
        }
    }

    public static void boxArgumentsToObjectArray(MethodVisitor methodVisitor, TypeDescriptor[] args, boolean isStatic) {
        pushInt(methodVisitor, args.length);
        methodVisitor.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
        int slot = isStatic ? 0 : 1;
        for (int i = 0; i < args.length; i++) {
            TypeDescriptor arg = args[i];

            methodVisitor.visitInsn(Opcodes.DUP);
            pushInt(methodVisitor, i);
            loadArgument(methodVisitor, arg, slot);
            methodVisitor.visitInsn(Opcodes.AASTORE);

            slot += arg.getSize();
        }
    }

    public static void pushClassArray(MethodVisitor mv, TypeDescriptor[] args) {
        pushInt(mv, args.length);
        mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Class");
        for (int i = 0; i < args.length; i++) {
            TypeDescriptor arg = args[i];
            mv.visitInsn(Opcodes.DUP);
            pushInt(mv, i);
            // Primitive elements get their Class through emitTypeField; reference and array types
            // get theirs from an LDC class constant.
            if (isSingleChar(arg.getDescriptor())) {
                PrimitiveType.valueOf(arg.getDescriptor()).emitTypeField(mv);
            } else {
                mv.visitLdcInsn(arg);
            }
            mv.visitInsn(Opcodes.AASTORE);
        }
    }

    public static void pushTypeConstant(MethodVisitor mv, TypeDescriptor arg) {
        if (isSingleChar(arg.getDescriptor())) {
            // The void sort is caught first and takes its Class from Void.TYPE instead of
            // PrimitiveType.
            if (arg.getSort() == TypeDescriptor.VOID) {
                mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Void", "TYPE", "Ljava/lang/Class;");
            } else {
                PrimitiveType.valueOf(arg.getDescriptor()).emitTypeField(mv);
            }
        } else {
            mv.visitLdcInsn(arg);
        }
    }

    public static int argumentSize(TypeDescriptor[] args, boolean isStatic) {
        int size = isStatic ? 0 : 1;
        for (TypeDescriptor arg : args) {
            size += arg.getSize();
        }
        return size;
    }

    public static void pushDebugName(MethodVisitor mv, String name) {
        if (RebelFlags.isCheckClassCast()) {
            // The stack goes from value to value, value, then value, value, Class, and after SWAP
            // value, Class, value before the CastForwarding call.
            mv.visitInsn(Opcodes.DUP);
            mv.visitLdcInsn(TypeDescriptor.getObjectType(name));
            mv.visitInsn(Opcodes.SWAP);
            CastForwarding.emitCheckClassCastException(mv);
        }
    }

    public static boolean isSingleChar(String descriptor) {
        return (descriptor.length() == 1);
    }

    /**
     * At least one descriptor must be primitive; e.g. "I" matches the descriptor of the type named
     * by boxInternalName for 'I'. When both descriptors are single characters, the result is
     * false.
     */
    public static boolean isPrimitiveMatch(String sig1, String sig2) {
        if (sig1.length() != 1 && sig2.length() != 1) {
            return false;
        }
        char sig;
        String otherSig;
        if (sig1.length() == 1) {
            sig = sig1.charAt(0);
            otherSig = sig2;
        } else {
            sig = sig2.charAt(0);
            otherSig = sig1;
        }
        return otherSig.equals(TypeDescriptor.getObjectType(PrimitiveType.fromChar(sig).boxInternalName).getDescriptor());
    }

    public static TypeDescriptor arrayOf(int dimension, TypeDescriptor child) {
        if (dimension == 0) {
            return child;
        }
        String baseDesc = child.getDescriptor();
        StringBuilder sb = new StringBuilder(baseDesc.length() + dimension);
        while (dimension-- > 0) {
            sb.append('[');
        }
        sb.append(baseDesc);
        return TypeDescriptor.getType(sb.toString());
    }

    /**
     * Treats as primitive any sort numbered at or below DOUBLE, so the result depends on the order
     * of TypeDescriptor's sort constants.
     */
    public static boolean isPrimitive(TypeDescriptor desc) {
        return (desc.getSort() <= TypeDescriptor.DOUBLE);
    }

    public static void addModifiersAnnotation(MethodVisitor classEmitter, int access) {
        // ACC_DEPRECATED is cleared before the access bits are stored as the modifiers value of a
        // runtime-visible ModifiersAnnotation.
        int flags = AccessFlags.clearFlags(access, Opcodes.ACC_DEPRECATED);
        AnnotationVisitor ann = classEmitter.visitAnnotation(TypeDescriptor.getDescriptor(com.talnolio.jrebelbase.facade.ModifiersAnnotation.class), true);
        ann.visit("modifiers", Integer.valueOf(flags));
        ann.visitEnd();
    }
}
