/*
 * Pairs the name and descriptor of each static method on RuntimeNames.ARRAY_HELPER_OWNER with an
 * emit method that appends one INVOKESTATIC to it. The emit methods push nothing themselves. The
 * caller must already have placed the arguments on the operand stack in the order the descriptor
 * lists them, and any result stays on the stack for the next instruction. init and collect take no
 * arguments and return void, so they leave the stack unchanged.
 */
package com.talnolio.javarebel;

public class ArrayHelperCalls {

	public static final String INIT_NAME = "init";
	public static final String INIT_DESC = "()V";
    public static void emitInit(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.ARRAY_HELPER_OWNER, INIT_NAME, INIT_DESC);
    }
    
	public static final String COLLECT_NAME = "collect";
	public static final String COLLECT_DESC = "()V";
    public static void emitCollect(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.ARRAY_HELPER_OWNER, COLLECT_NAME, COLLECT_DESC);
    }
    
    public static final String ARRAY_ZERO_COPY_NAME = "arrayZeroCopy";
    /**
     * Takes an array of the object type plus a RuntimeNames.INT_DESC value, and returns an array
     * of the object type; the array reference must be pushed first.
     */
    public static final String ARRAY_ZERO_COPY_DESC = "(["+RuntimeNames.OBJECT_DESC+""+RuntimeNames.INT_DESC+")["+RuntimeNames.OBJECT_DESC+"";
    public static void emitArrayZeroCopy(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.ARRAY_HELPER_OWNER, ARRAY_ZERO_COPY_NAME, ARRAY_ZERO_COPY_DESC);
    }

    public static final String ARRAY_LOAD_NAME = "arrayLoad";
    public static final String ARRAY_LOAD_DESC = "(["+RuntimeNames.OBJECT_DESC+"I)"+RuntimeNames.OBJECT_DESC+"";
    public static void emitArrayLoad(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.ARRAY_HELPER_OWNER, ARRAY_LOAD_NAME, ARRAY_LOAD_DESC);
    }

    public static final String ARRAY_SET_NAME = "arraySet";
    /**
     * Unlike arrayStore below, the first parameter is typed by RuntimeNames.OBJECT_DESC itself
     * rather than as an array of it.
     */
    public static final String ARRAY_SET_DESC = "("+RuntimeNames.OBJECT_DESC+"I"+RuntimeNames.OBJECT_DESC+")V";
    public static void emitArraySet(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.ARRAY_HELPER_OWNER, ARRAY_SET_NAME, ARRAY_SET_DESC);
    }

    public static final String ARRAY_STORE_NAME = "arrayStore";
    public static final String ARRAY_STORE_DESC = "(["+RuntimeNames.OBJECT_DESC+"I"+RuntimeNames.OBJECT_DESC+")V";
    public static void emitArrayStore(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.ARRAY_HELPER_OWNER, ARRAY_STORE_NAME, ARRAY_STORE_DESC);
    }

    public static final String ARRAY_LENGTH_NAME = "arrayLength";
    public static final String ARRAY_LENGTH_DESC = "(["+RuntimeNames.OBJECT_DESC+")I";
    public static void emitArrayLength(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.ARRAY_HELPER_OWNER, ARRAY_LENGTH_NAME, ARRAY_LENGTH_DESC);
    }

    
    public static final String ARRAYCOPY_NAME = "arraycopy";
    /**
     * Has the same parameter shape as System.arraycopy: a reference, an int, a reference and two
     * ints, with both references typed by RuntimeNames.OBJECT_DESC.
     */
    public static final String ARRAYCOPY_DESC = "("+RuntimeNames.OBJECT_DESC+"I"+RuntimeNames.OBJECT_DESC+"II)V";
    public static void emitArrayCopy(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.ARRAY_HELPER_OWNER, ARRAYCOPY_NAME, ARRAYCOPY_DESC);
    }
    
    public static final String CLONE_ARRAY_NAME = "cloneArray";
    public static final String CLONE_ARRAY_DESC = "("+RuntimeNames.OBJECT_DESC+")"+RuntimeNames.OBJECT_DESC+"";
    public static void emitCloneArray(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.ARRAY_HELPER_OWNER, CLONE_ARRAY_NAME, CLONE_ARRAY_DESC);
    }

}
