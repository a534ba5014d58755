/*
 * Names, descriptors and INVOKESTATIC emitters for the cast and type-check methods on
 * RuntimeNames.CAST_HELPER_OWNER; each emitter consumes arguments already pushed in descriptor
 * order.
 */
package com.talnolio.javarebel;

public class CastHelperCalls {
    
	public static final String CONVERT_FOR_CAST_NAME = "convertForCast";
	/**
	 * The three convert methods share one shape: the value is pushed first, then the target class,
	 * and the result comes back typed as RuntimeNames.OBJECT_DESC.
	 */
	public static final String CONVERT_FOR_CAST_DESC = "("+RuntimeNames.OBJECT_DESC+""+RuntimeNames.CLASS_DESC+")"+RuntimeNames.OBJECT_DESC+"";
	public static void emitConvertForCast(MethodVisitor mv) {
	    mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CAST_HELPER_OWNER, CONVERT_FOR_CAST_NAME, CONVERT_FOR_CAST_DESC);
	}
	
	public static final String CONVERT_ARGUMENT_NAME = "convertArgument";
	public static final String CONVERT_ARGUMENT_DESC = "("+RuntimeNames.OBJECT_DESC+""+RuntimeNames.CLASS_DESC+")"+RuntimeNames.OBJECT_DESC+"";
	public static void emitConvertArgument(MethodVisitor mv) {
	    mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CAST_HELPER_OWNER, CONVERT_ARGUMENT_NAME, CONVERT_ARGUMENT_DESC);
	}

	public static final String CONVERT_TO_NEXT_CLASS_NAME = "convertToNextClass";
	public static final String CONVERT_TO_NEXT_CLASS_DESC = "("+RuntimeNames.OBJECT_DESC+""+RuntimeNames.CLASS_DESC+")"+RuntimeNames.OBJECT_DESC+"";
	public static void emitConvertToNextClass(MethodVisitor mv) {
	    mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CAST_HELPER_OWNER, CONVERT_TO_NEXT_CLASS_NAME, CONVERT_TO_NEXT_CLASS_DESC);
	}
	
	public static final String INSTANCE_OF_NAME = "instanceOf";
	/**
	 * Returns a boolean as an int, so the emitted call can be followed directly by IFEQ or IFNE.
	 */
	public static final String INSTANCE_OF_DESC = "("+RuntimeNames.OBJECT_DESC+""+RuntimeNames.CLASS_DESC+")Z";
    public static void emitInstanceOf(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CAST_HELPER_OWNER, INSTANCE_OF_NAME, INSTANCE_OF_DESC);
    }
    
	public static final String CHECK_CLASS_CAST_NAME = "checkClassCastException";
	/**
	 * The argument order is reversed compared with the methods above: the class is pushed before
	 * the value.
	 */
	public static final String CHECK_CLASS_CAST_DESC = "("+RuntimeNames.CLASS_DESC+""+RuntimeNames.OBJECT_DESC+")V";
    public static void emitCheckClassCastException(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CAST_HELPER_OWNER, CHECK_CLASS_CAST_NAME, CHECK_CLASS_CAST_DESC);
    }
    
}
