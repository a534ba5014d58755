/*
 * Names synthetic members and emits the instructions that read, write, call or declare them. Each
 * invoke helper emits only the call, so callers must push any receiver and arguments first. Each
 * new...Method helper only opens a method on the given ClassVisitor; the caller writes the body
 * and ends it.
 */
package com.talnolio.javarebel;

public class MtaFieldEmitter {

	/**
	 * Transient keeps the field out of default Java serialization.
	 */
	private static final int fieldAccess = Opcodes.ACC_SYNTHETIC | Opcodes.ACC_TRANSIENT | Opcodes.ACC_PRIVATE;
	private static final int methodAccess = Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE;
	public static final String mtaName = "_jr$$mta";
	public static final String mtaDesc = ClassNameConstants.metaObjectFactoryDescriptor;
	
	/**
	 * Reads the field from the Class constant of clazz, so the field must be declared on the type
	 * named by ClassNameConstants.className.
	 */
	public static void getMta(MethodVisitor mv, String clazz) {
		mv.visitLdcInsn(TypeDescriptor.getObjectType(clazz));
		mv.visitFieldInsn(Opcodes.GETFIELD, ClassNameConstants.className, MtaFieldEmitter.mtaName, MtaFieldEmitter.mtaDesc);
	}	
	
	/**
	 * Expects the value on the stack. [value] becomes [value, Class] after the constant, then
	 * [Class, value] after SWAP, the order PUTFIELD needs.
	 */
	public static void setMta(MethodVisitor mv, String clazz) {
		mv.visitLdcInsn(TypeDescriptor.getObjectType(clazz));
		mv.visitInsn(Opcodes.SWAP);
		mv.visitFieldInsn(Opcodes.PUTFIELD, ClassNameConstants.className, MtaFieldEmitter.mtaName, MtaFieldEmitter.mtaDesc);
	}

	public static final String initFlagName = "_jr$$iniF";
	private static final String initFlagDesc = "()V";
	
	public static void invokeInitFlag(MethodVisitor mv, String clazz) {
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, clazz, MtaFieldEmitter.initFlagName, MtaFieldEmitter.initFlagDesc, false);
	}
	
	public static MethodVisitor newInitFlagMethod(ClassVisitor cv) {
		return cv.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE, initFlagName, initFlagDesc, null, null);
	}	
	
	public static final String nullName = "_jr$$null";
	private static final String nullDesc = "()V";
	
	public static void invokeNullMethod(MethodVisitor mv, String clazz) {
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, clazz, MtaFieldEmitter.nullName, MtaFieldEmitter.nullDesc, false);
	}
	public static MethodVisitor newNullMethod(ClassVisitor cv) {
		return cv.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE, nullName, nullDesc, null, null);
	}	
	
	public static final String clinitName = "_jr$$clinit";	
	/**
	 * Unlike the other static helpers, this one leaves a boolean on the caller's stack.
	 */
	private static final String clinitDesc = "()Z";
	public static void invokeClinitFlag(MethodVisitor mv, String clazz) {
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, clazz, MtaFieldEmitter.clinitName, MtaFieldEmitter.clinitDesc, false);
	}
	public static MethodVisitor newClinitFlagMethod(ClassVisitor cv) {
		return cv.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE, clinitName, clinitDesc, null, null);
	}

	public static final String sttName = "_jr$stt";
	public static final String sttDesc = "[Z";
	/**
	 * The caller must push an instance of clazz; setStt also needs the array above it.
	 */
	public static void getStt(MethodVisitor mv, String clazz) {
		mv.visitFieldInsn(Opcodes.GETFIELD, clazz, MtaFieldEmitter.sttName, MtaFieldEmitter.sttDesc);
	}
	public static void setStt(MethodVisitor mv, String clazz) {
		mv.visitFieldInsn(Opcodes.PUTFIELD, clazz, MtaFieldEmitter.sttName, MtaFieldEmitter.sttDesc);
	}
	public static void addSttField(ClassVisitor cv) {
		cv.visitField(fieldAccess, sttName, sttDesc, (String)null, (Object)null).visitEnd();
	}
	
	private static final String sttiName = "_jr$stti";
	private static final String sttiDesc = "()[Z";
	/**
	 * INVOKESPECIAL on a private instance method, so the receiver must already be on the stack.
	 */
	public static void invokeStti(MethodVisitor mv, String className) {
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, MtaFieldEmitter.sttiName, MtaFieldEmitter.sttiDesc, false);
	}
	public static MethodVisitor newSttiMethod(ClassVisitor cv) {
		return cv.visitMethod(methodAccess, sttiName, sttiDesc, null, null);
	}
	/**
	 * Leaves the element as an int 0 or 1.
	 */
	public static void loadSttElement(MethodVisitor mv, String className, int arrayIndex) {
		invokeStti(mv, className);
		BytecodeRewriter.pushInt(mv, arrayIndex);		
		mv.visitInsn(Opcodes.BALOAD);		
	}
	
	/**
	 * Stores a 1 or 0 that is fixed when the code is emitted, not computed at run time.
	 */
	public static void storeSttElement(MethodVisitor mv, String className, int arrayIndex, boolean value) {
		invokeStti(mv, className);
		BytecodeRewriter.pushInt(mv, arrayIndex);
		BytecodeRewriter.pushInt(mv, value ? 1 : 0);
		mv.visitInsn(Opcodes.BASTORE);
	}
}
