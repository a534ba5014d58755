/*
 * Emitters for static comparison calls on RuntimeNames.COMPARE_HELPER_OWNER; each consumes two
 * values pushed in order and leaves a boolean int on the stack.
 */
package com.talnolio.javarebel;

public class CompareHelperCalls {    

	public static final String IF_ACMP_NAME = "ifAcmp";
	/**
	 * Takes two object-typed values, so its result can be tested with IFNE or IFEQ where an
	 * IF_ACMPEQ or IF_ACMPNE would otherwise compare them.
	 */
	public static final String IF_ACMP_DESC = "("+RuntimeNames.OBJECT_DESC+""+RuntimeNames.OBJECT_DESC+")Z";
    public static void emitIfAcmp(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.COMPARE_HELPER_OWNER, IF_ACMP_NAME, IF_ACMP_DESC);
    }
    
	public static final String COMPARE_OBJECT_NAME = "compareObject";
	/**
	 * Both parameters are reloadable-typed, so the values must already have that static type.
	 */
	public static final String COMPARE_OBJECT_DESC = "("+RuntimeNames.RELOADABLE_DESC+""+RuntimeNames.RELOADABLE_DESC+")Z";
    public static void emitCompareObject(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.COMPARE_HELPER_OWNER, COMPARE_OBJECT_NAME, COMPARE_OBJECT_DESC);
    }
    
	public static final String COMPARE_CLASS_NAME = "compareClass";
	public static final String COMPARE_CLASS_DESC = "("+RuntimeNames.CLASS_DESC+""+RuntimeNames.CLASS_DESC+")Z";
	public static void emitCompareClass(MethodVisitor mv) {
	    mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.COMPARE_HELPER_OWNER, COMPARE_CLASS_NAME, COMPARE_CLASS_DESC);
	}
    
}
