/*
 * Emits calls to, and declarations of, the synthetic hook methods that instrumented classes carry.
 * Most hooks have three helpers. invokeX emits INVOKEVIRTUAL against
 * ClassNameConstants.rebelTypeName, so the receiver must be of that type. invokeXOn emits
 * INVOKESPECIAL against a given class, binding to that class's own implementation without virtual
 * dispatch. A factory opens a public synthetic method with the matching name and descriptor,
 * leaving body, maxs and visitEnd to the caller. Call sites and declarations must agree on name
 * and descriptor, or the call fails to link.
 */
package com.talnolio.javarebel;

public class ReloadHookEmitter {

	
	/**
	 * Update-flag hook. Its factory uses booleanDesc, while both call helpers spell out the same
	 * ()Z literally.
	 */
	private static final String updateFlagName = "_jr$iUpd";
	private static final String booleanDesc = "()Z";
	
	/**
	 * Consumes the receiver and leaves an int 0 or 1.
	 */
	public static void invokeUpdateFlag(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.updateFlagName, "()Z", false);
	}
	public static void invokeUpdateFlagOn(MethodVisitor mv, String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.updateFlagName, "()Z", false);
	}
	public static MethodVisitor newUpdateFlagMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, updateFlagName, booleanDesc, null, null);
	}
	
	
	/**
	 * Original-flag hook, ()Z. This class only emits calls to it; none of its factories declares
	 * it.
	 */
	private static final String originalFlagName = "_jr$iOrg";
	private static final String originalFlagDesc = "()Z";
	
	/**
	 * Like invokeUpdateFlag, this leaves an int 0 or 1.
	 */
	public static void invokeOriginalFlag(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.originalFlagName, "()Z", false);
	}
	
	public static void invokeOriginalFlagOn(MethodVisitor mv , String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.originalFlagName, "()Z", false);
	}
	
	
	/**
	 * Returns a reference of the rebel type.
	 */
	public static final String getOriginalName = "_jr$gOrg";
	public static final String getOriginalDesc = "()" + ClassNameConstants.rebelTypeDescriptor + "";
	
	/**
	 * Consumes the receiver and leaves a rebel-type reference.
	 */
	public static void invokeGetOriginal(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.getOriginalName, ReloadHookEmitter.getOriginalDesc, false);
	}
	
	public static void invokeGetOriginalOn(MethodVisitor mv, String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.getOriginalName, ReloadHookEmitter.getOriginalDesc, false);
	}
	public static MethodVisitor newGetOriginalMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, getOriginalName, getOriginalDesc, null, null);
	}	
	
	/**
	 * Has the same descriptor as _jr$gOrg but a separate name, so the two resolve to different
	 * methods.
	 */
	public static final String getFieldOriginalName = "_jr$gFOr";
	public static final String getFieldOriginalDesc = "()" + ClassNameConstants.rebelTypeDescriptor + "";
	
	public static void invokeGetFieldOriginal(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.getFieldOriginalName, ReloadHookEmitter.getFieldOriginalDesc, false);
	}
	
	public static void invokeGetFieldOriginalOn(MethodVisitor mv,String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.getFieldOriginalName, ReloadHookEmitter.getFieldOriginalDesc, false);
	}
	public static MethodVisitor newGetFieldOriginalMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC , getFieldOriginalName, getFieldOriginalDesc, null, null);
	}
	
	
	
	/**
	 * Current-instance hook returning a rebel-type reference; no factory here declares it.
	 */
	private static final String getCurrentName = "_jr$gCur";
	private static final String getCurrentDesc = "()" + ClassNameConstants.rebelTypeDescriptor + "";
	
	public static void invokeGetCurrent(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.getCurrentName, ReloadHookEmitter.getCurrentDesc, false);
	}
	
	public static void invokeGetCurrentOn(MethodVisitor mv, String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.getCurrentName, ReloadHookEmitter.getCurrentDesc, false);
	}
	
	/**
	 * Boolean current-check hook. It is declared by newHashMethod, not by a method named after it.
	 */
	public static final String isCurrentName = "_jr$iCur";
	private static final String isCurrentDesc = "()Z";
	public static void invokeIsCurrent(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.isCurrentName, ReloadHookEmitter.isCurrentDesc, false);
	}
	
	public static void invokeIsCurrentOn(MethodVisitor mv, String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.isCurrentName, ReloadHookEmitter.isCurrentDesc, false);
	}
	/**
	 * Despite its name, this opens _jr$iCur with ()Z, which pairs with invokeIsCurrent and
	 * invokeIsCurrentOn.
	 */
	public static MethodVisitor newHashMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, isCurrentName, isCurrentDesc, null, null);
	}
	
	/**
	 * Int-returning hook whose declaration comes from newGetInstanceCurrentMethod.
	 */
	private static final String hashName = "_jr$hash";
	private static final String hashDesc = "()I";
	public static void invokeHash(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.hashName, ReloadHookEmitter.hashDesc, false);
	}
	
	public static void invokeHashOn(MethodVisitor mv, String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.hashName, ReloadHookEmitter.hashDesc, false);
	}
	/**
	 * Opens _jr$hash with ()I, the target of invokeHash and invokeHashOn.
	 */
	public static MethodVisitor newGetInstanceCurrentMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, hashName, hashDesc, null, null);
	}
	
	/**
	 * Takes one rebel-type argument and returns nothing, so the stack must hold the receiver and
	 * then the argument.
	 */
	public static final String setCurrentName = "_jr$sICu";
	private static final String setCurrentDesc = "(" + ClassNameConstants.rebelTypeDescriptor + ")V";
	
	/**
	 * Leaves nothing on the stack.
	 */
	public static void invokeSetCurrent(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.setCurrentName, ReloadHookEmitter.setCurrentDesc, false);
	}
	public static void invokeSetCurrentOn(MethodVisitor mv,String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.setCurrentName, ReloadHookEmitter.setCurrentDesc, false);
	}
	
	/**
	 * Opens _jr$sICu with setCurrentDesc, matching invokeSetCurrent, whatever its name says.
	 */
	public static MethodVisitor newGetSharedMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, setCurrentName, setCurrentDesc, null, null);
	}	
	/**
	 * Instance-current getter returning a rebel-type reference, declared by newSetSharedMethod.
	 */
	public static final String getInstanceCurrentName = "_jr$gICu";
	private static final String getInstanceCurrentDesc = "()" + ClassNameConstants.rebelTypeDescriptor + "";
	public static void invokeGetInstanceCurrent(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.getInstanceCurrentName, ReloadHookEmitter.getInstanceCurrentDesc, false);
	}
	
	public static void invokeGetInstanceCurrentOn(MethodVisitor mv, String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.getInstanceCurrentName, ReloadHookEmitter.getInstanceCurrentDesc, false);
	}
	
	/**
	 * Opens _jr$gICu, the target of invokeGetInstanceCurrent and invokeGetInstanceCurrentOn.
	 */
	public static MethodVisitor newSetSharedMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, getInstanceCurrentName, getInstanceCurrentDesc, null, null);
	}		
	
	
	
	/**
	 * Shared-state getter, declared by newGetSharedMethodShr.
	 */
	private static final String getSharedName = "_jr$gShr";
	/**
	 * The shared-state hooks use instanceStateDescriptor rather than the rebel type.
	 */
	private static final String getSharedDesc = "()" + ClassNameConstants.instanceStateDescriptor + "";	
	
	public static void invokeGetShared(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.getSharedName, ReloadHookEmitter.getSharedDesc, false);
	}
	
	public static void invokeGetSharedOn(MethodVisitor mv,String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.getSharedName, ReloadHookEmitter.getSharedDesc, false);
	}
	public static MethodVisitor newGetSharedMethodShr(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, getSharedName, getSharedDesc, null, null);
	}		
	
	
	/**
	 * Shared-state setter. The stack must hold the receiver and then an instanceStateDescriptor
	 * value.
	 */
	private static final String setSharedName = "_jr$sShr";
	private static final String setSharedDesc = "(" + ClassNameConstants.instanceStateDescriptor + ")V";
	
	public static void invokeSetShared(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.setSharedName, ReloadHookEmitter.setSharedDesc, false);
	}
	
	public static void invokeSetSharedOn(MethodVisitor mv,String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.setSharedName, ReloadHookEmitter.setSharedDesc, false);
	}
	/**
	 * Opens _jr$sShr with the instance-state argument, pairing with invokeSetShared.
	 */
	public static MethodVisitor newSetCurrentMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, setSharedName, setSharedDesc, null, null);
	}
	
	/**
	 * No-argument void hook; the call leaves nothing on the stack.
	 */
	public static final String initName = "_jr$init";
	private static final String initDesc = "()V";
	
	public static void invokeInit(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.initName, ReloadHookEmitter.initDesc, false);
	}
	
	public static void invokeInitOn(MethodVisitor mv, String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.initName, ReloadHookEmitter.initDesc, false);
	}
	public static MethodVisitor newInitMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, initName, initDesc, null, null);
	}	
	/**
	 * Cross-class setter. After the receiver it takes a classLoaderDescriptor value, an
	 * objectDescriptor value, a boolean and an int, in that order, and returns an objectDescriptor
	 * value.
	 */
	public static final String setCrossClassName = "_jr$xSCr";
	private static final String setCrossClassDesc = "(" + ClassNameConstants.classLoaderDescriptor + ClassNameConstants.objectDescriptor + "ZI)" + ClassNameConstants.objectDescriptor;	
	
	/**
	 * All four arguments must be pushed above the receiver before this call.
	 */
	public static void invokeSetCrossClass(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.setCrossClassName, ReloadHookEmitter.setCrossClassDesc, false);
	}
	
	public static void invokeSetCrossClassOn(MethodVisitor mv,String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.setCrossClassName, ReloadHookEmitter.setCrossClassDesc, false);
	}
	public static MethodVisitor newSetCrossClassMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, setCrossClassName, setCrossClassDesc, null, null);
	}
	
	/**
	 * Takes a classLoaderDescriptor value and an int after the receiver, and returns an int.
	 */
	public static final String hasCrossName = "_jr$xHas";
	private static final String hasCrossDesc = "(" + ClassNameConstants.classLoaderDescriptor + "I)I";
	
	public static void invokeHasCross(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.hasCrossName, ReloadHookEmitter.hasCrossDesc, false);
	}
	
	public static void invokeHasCrossOn(MethodVisitor mv,String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.hasCrossName, ReloadHookEmitter.hasCrossDesc, false);
	}
	public static MethodVisitor newHasCrossMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, hasCrossName, hasCrossDesc, null, null);
	}	
	
	/**
	 * No-argument boolean hook, opened as public by newAnyCrossMethod.
	 */
	private static final String anyCrossName = "_jr$xAny";
	private static final String anyCrossDesc = "()Z";
	
	public static void invokeAnyCross(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.anyCrossName, ReloadHookEmitter.anyCrossDesc, false);
	}
	
	public static void invokeAnyCrossOn(MethodVisitor mv,String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.anyCrossName, ReloadHookEmitter.anyCrossDesc, false);
	}
	public static MethodVisitor newAnyCrossMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, anyCrossName, anyCrossDesc, null, null);
	}	
	
	/**
	 * The only hook here named with javeleon$$ rather than _jr$. InvokeInterceptor lets a
	 * synthetic method with exactly this name continue to its later checks.
	 */
	private static final String clearCacheName = "javeleon$$clearCache";
	private static final String clearCacheDesc = "()V";
	
	public static void invokeClearCache(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, ReloadHookEmitter.clearCacheName, ReloadHookEmitter.clearCacheDesc, false);
	}
	public static void invokeClearCacheOn(MethodVisitor mv,String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, ReloadHookEmitter.clearCacheName, ReloadHookEmitter.clearCacheDesc, false);
	}
	/**
	 * Opens a public synthetic void method named javeleon$$clearCache.
	 */
	public static MethodVisitor newClearCacheMethod(ClassVisitor cv ) {
		return cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, clearCacheName, clearCacheDesc , null, null);
	}
}
