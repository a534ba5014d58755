/*
 * Emits static calls to RuntimeNames.THREAD_OWNER helpers whose descriptors name
 * java.lang.management.ThreadMXBean directly.
 */
package com.talnolio.javarebel;

/**
 * Helper class for generating calls to the ThreadMXBean thread info wrappers.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class ThreadInfoEmitter {
	public static final String getThreadInfoName = "getThreadInfo";

	/**
	 * The J argument is a long and takes two operand stack slots, so the stack holds the bean, the
	 * long and then the int. getThreadInfosDescriptor replaces the long with a long array [J and
	 * returns an array.
	 */
	public static final String getThreadInfoDescriptor = "(Ljava/lang/management/ThreadMXBean;JI)" + RuntimeNames.THREAD_INFO_DESC + "";
	
	public static void emitGetThreadInfo(MethodVisitor me) {
		me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.THREAD_OWNER, getThreadInfoName, getThreadInfoDescriptor);
	}

	public static final String getThreadInfosName = "getThreadInfos";

	public static final String getThreadInfosDescriptor = "(Ljava/lang/management/ThreadMXBean;[JI)[" + RuntimeNames.THREAD_INFO_DESC + "";

	public static void emitGetThreadInfos(MethodVisitor me) {
		me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.THREAD_OWNER, getThreadInfosName, getThreadInfosDescriptor);

	}
}
