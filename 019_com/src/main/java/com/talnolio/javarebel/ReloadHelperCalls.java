/*
 * Names, descriptors and INVOKESTATIC emitters for the reload-state queries on
 * RuntimeNames.RELOAD_HELPER_OWNER; each emitter expects its arguments already pushed and leaves
 * the result on the stack.
 */
package com.talnolio.javarebel;

public class ReloadHelperCalls {

	public static final String IS_CURRENT_STATIC_NAME = "isCurrentStatic";
	/**
	 * Takes a reloadable-typed value and returns a boolean as an int, ready for IFEQ or IFNE.
	 */
	public static final String IS_CURRENT_STATIC_DESC = "("+RuntimeNames.RELOADABLE_DESC+")Z";
    public static void emitIsCurrentStatic(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.RELOAD_HELPER_OWNER, IS_CURRENT_STATIC_NAME, IS_CURRENT_STATIC_DESC);
    }	

	public static final String IS_CURRENT_CLASS_NAME = "isCurrentClass";
	/**
	 * Gives the same kind of boolean result as above, but takes a Class rather than an instance.
	 */
	public static final String IS_CURRENT_CLASS_DESC = "("+RuntimeNames.CLASS_DESC+")Z";
    public static void emitIsCurrentClass(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.RELOAD_HELPER_OWNER, IS_CURRENT_CLASS_NAME, IS_CURRENT_CLASS_DESC);
    }	

	public static final String GET_CURRENT_INSTANCE_NAME = "getCurrentInstance";
	/**
	 * Takes and returns the object type, so a caller that needs a narrower type must cast the
	 * result.
	 */
	public static final String GET_CURRENT_INSTANCE_DESC = "("+RuntimeNames.OBJECT_DESC+")"+RuntimeNames.OBJECT_DESC+"";
    public static void emitGetCurrentInstance(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.RELOAD_HELPER_OWNER, GET_CURRENT_INSTANCE_NAME, GET_CURRENT_INSTANCE_DESC);
    }
    
	public static final String IS_BEFORE_RELOAD_NAME = "isBeforeReload";
	/**
	 * Takes nothing from the stack, so it can be emitted wherever a boolean int is needed.
	 */
	public static final String IS_BEFORE_RELOAD_DESC = "()Z";
    public static void emitIsBeforeReload(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.RELOAD_HELPER_OWNER, IS_BEFORE_RELOAD_NAME, IS_BEFORE_RELOAD_DESC);
    }

	public static final String GET_CURRENT_VERSION_NAME = "getCurrentVersion";
	/**
	 * Takes and returns a reloadable-typed value; getPreviousObject below has the same descriptor.
	 */
	public static final String GET_CURRENT_VERSION_DESC = "("+RuntimeNames.RELOADABLE_DESC+")"+RuntimeNames.RELOADABLE_DESC+"";
    public static void emitGetCurrentVersion(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.RELOAD_HELPER_OWNER, GET_CURRENT_VERSION_NAME, GET_CURRENT_VERSION_DESC);
    }

	public static final String GET_ORIGIN_NAME = "getOrigin";
	/**
	 * getOrigin and getOriginFast share one descriptor, so switching between them changes only the
	 * method name in the emitted call.
	 */
	public static final String GET_ORIGIN_DESC = "("+RuntimeNames.OBJECT_DESC+")"+RuntimeNames.OBJECT_DESC+"";
    public static void emitGetOrigin(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.RELOAD_HELPER_OWNER, GET_ORIGIN_NAME, GET_ORIGIN_DESC);
    }	
	
	public static final String GET_ORIGIN_FAST_NAME = "getOriginFast";
	public static final String GET_ORIGIN_FAST_DESC = "("+RuntimeNames.OBJECT_DESC+")"+RuntimeNames.OBJECT_DESC+"";
    public static void emitGetOriginFast(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.RELOAD_HELPER_OWNER, GET_ORIGIN_FAST_NAME, GET_ORIGIN_FAST_DESC);
    }	
   
	public static final String GET_PREVIOUS_OBJECT_NAME = "getPreviousObject";
	public static final String GET_PREVIOUS_OBJECT_DESC = "("+RuntimeNames.RELOADABLE_DESC+")"+RuntimeNames.RELOADABLE_DESC+"";
    public static void emitGetPreviousObject(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.RELOAD_HELPER_OWNER, GET_PREVIOUS_OBJECT_NAME, GET_PREVIOUS_OBJECT_DESC);
    }	

	public static final String GET_CURRENT_CLASS_NAME = "getCurrentClass";
	/**
	 * Maps one Class to another, both typed by RuntimeNames.CLASS_DESC.
	 */
	public static final String GET_CURRENT_CLASS_DESC = "("+RuntimeNames.CLASS_DESC+")"+RuntimeNames.CLASS_DESC+"";
    public static void emitGetCurrentClass(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.RELOAD_HELPER_OWNER, GET_CURRENT_CLASS_NAME, GET_CURRENT_CLASS_DESC);
    }	

}
