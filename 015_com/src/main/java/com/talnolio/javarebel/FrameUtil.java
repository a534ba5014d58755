package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and emits stack map frames from method descriptors
 * and access flags.
 */
public class FrameUtil {

    public static final Object[] EMPTY = EmptyArrays.EMPTY_OBJECTS;

    /**
     * Build the frame's local variable types from a method signature.
     *
     * @param className  this class, added as the first local unless static
     * @param isStatic   whether the method is static
     * @param desc       method descriptor
     * @return frame local variable types
     */
    public static Object[] buildFrameArgs(String className, boolean isStatic, String desc) {
        // One entry per argument, long and double included. Example: an instance method of a/B
        // with (IJ[ILjava/lang/String;)V gives [a/B, INTEGER, LONG, [I, java/lang/String].
        List<Object> localVariableTypes = new ArrayList<Object>();
        if (!isStatic) {
            localVariableTypes.add(className);
        }
        JavaType[] argTypes = JavaType.getArgumentTypes(desc);
        for (int i = 0; i < argTypes.length; i++) {
            switch (argTypes[i].getSort()) {
                // Sorts 1 to 5 all map to INTEGER.
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    localVariableTypes.add(Opcodes.INTEGER);
                    break;
                case 6:
                    localVariableTypes.add(Opcodes.FLOAT);
                    break;
                case 7:
                    localVariableTypes.add(Opcodes.LONG);
                    break;
                case 8:
                    localVariableTypes.add(Opcodes.DOUBLE);
                    break;
                case 9:
                    // Arrays go in by descriptor, other references by internal name.
                    localVariableTypes.add(argTypes[i].getDescriptor());
                    break;
                default:
                    localVariableTypes.add(argTypes[i].getInternalName());
                    break;
            }
        }
        return localVariableTypes.toArray(new Object[localVariableTypes.size()]);
    }

    /**
     * Build the frame's local variable types from access flags and method signature.
     *
     * @param className this class, added as the first local unless static
     * @param access method access flags
     * @param desc method descriptor
     * @return frame local variable types
     */
    public static Object[] buildFrameArgsFromAccess(String className, int access, String desc) {
        // Bit 8 is ACC_STATIC.
        return buildFrameArgs(className, (access & Opcodes.ACC_STATIC) != 0, desc);
    }

    /**
     * Emit a frame for the given access flags and signature.
     */
    public static void emitFrameForAccess(MethodVisitor mv, String className, int access, String desc) {
        Object[] frameState = buildFrameArgsFromAccess(className, access, desc);
        // Declares all argument locals and an empty stack.
        mv.visitFrame(Opcodes.F_NEW, frameState.length, frameState, 0, EMPTY);
    }

    /**
     * Emit a frame for the given static flag and signature.
     */
    public static void emitFrameForFlag(MethodVisitor mv, String className, boolean isStatic, String desc) {
        Object[] frameState = buildFrameArgs(className, isStatic, desc);
        mv.visitFrame(Opcodes.F_NEW, frameState.length, frameState, 0, EMPTY);
    }

    /**
     * Emit a frame with a single local and empty stack.
     */
    public static void emitLocalFrame(MethodVisitor mv, Object localType) {
        mv.visitFrame(Opcodes.F_NEW, 1, new Object[]{localType}, 0, EMPTY);
    }

    /**
     * Emit a frame with no locals and one stack element.
     */
    public static void emitStackFrame(MethodVisitor mv, Object stackType) {
        mv.visitFrame(Opcodes.F_NEW, 0, EMPTY, 1, new Object[]{stackType});
    }

    /**
     * Emit a frame with no locals and empty stack.
     */
    public static void emitEmptyFrame(MethodVisitor mv) {
        mv.visitFrame(Opcodes.F_NEW, 0, EMPTY, 0, EMPTY);
    }

    /**
     * Emit a frame with explicit locals and stack arrays.
     */
    public static void emitFrame(MethodVisitor mv, Object[] locals, Object[] stack) {
        // A null array means no entries.
        if (locals == null) {
            locals = EMPTY;
        }
        if (stack == null) {
            stack = EMPTY;
        }
        mv.visitFrame(Opcodes.F_NEW, locals.length, locals, stack.length, stack);
    }
}
