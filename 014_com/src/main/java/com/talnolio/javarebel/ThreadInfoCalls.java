/*
 * Appends static calls to getThreadInfo and getThreadInfos on the owner named by
 * threadInfoHelperName. Each call takes the threadMXBeanDescriptor value first and an int last.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.threadInfoDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.threadInfoHelperName;
import static com.talnolio.javarebel.ClassNameConstants.threadMXBeanDescriptor;

// Emits INVOKESTATIC (184) calls to the thread info hook methods.
public class ThreadInfoCalls {

    public static final String GET_THREAD_INFO = "getThreadInfo";
    /**
     * J is a long and fills two operand stack slots, so the call pops four slots (reference, long,
     * int) and pushes one threadInfoDescriptor value.
     */
    public static final String GET_THREAD_INFO_DESC = "(" + threadMXBeanDescriptor + "JI)" + threadInfoDescriptor + "";
    public static void emitGetThreadInfo(MethodVisitor mg) {
        mg.visitMethodInsn(184, threadInfoHelperName, GET_THREAD_INFO, GET_THREAD_INFO_DESC, false);
    }

    public static final String GET_THREAD_INFOS = "getThreadInfos";
    /**
     * [J is a long array, a single reference slot, so three slots are popped and an array of
     * threadInfoDescriptor values is pushed.
     */
    public static final String GET_THREAD_INFOS_DESC = "("+threadMXBeanDescriptor+"[JI)["+threadInfoDescriptor+"";
    public static void emitGetThreadInfos(MethodVisitor mg) {
        mg.visitMethodInsn(184, threadInfoHelperName, GET_THREAD_INFOS, GET_THREAD_INFOS_DESC, false);
    }

}
