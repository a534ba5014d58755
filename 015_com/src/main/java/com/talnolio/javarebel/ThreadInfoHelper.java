/*
 * Emits invokestatic (opcode 184) calls through a CodeEmitter to two static methods on
 * KnownNames.THREAD_INFO_INTERNAL. Each takes a THREAD_MXBEAN_DESC value, a long or long array,
 * and an int.
 */
package com.talnolio.javarebel;

/**
 * Methods good for ThreadInfo instrumentation.
 *
 */
public class ThreadInfoHelper {

  public static final String getThreadInfoName = "getThreadInfo";
  /**
   * J is a long and fills two operand stack slots, so the arguments use four slots in all: the
   * bean, the long, then the int on top.
   */
  public static final String getThreadInfoDesc = "(" +
      KnownNames.THREAD_MXBEAN_DESC +
      "J" +
      "I" +
    ")" +
    KnownNames.THREAD_INFO_DESC;
  
  public static void emitGetThreadInfo(CodeEmitter ce) {
    ce.visitMethodInsn(184,
          KnownNames.THREAD_INFO_INTERNAL,
          getThreadInfoName,
          getThreadInfoDesc, false);
  }
  
  public static final String getThreadInfosName = "getThreadInfos";
  /**
   * Here [J is one reference to a long array, and the "[" after the parenthesis makes the return
   * an array of THREAD_INFO_DESC.
   */
  public static final String getThreadInfosDesc = "(" +
      KnownNames.THREAD_MXBEAN_DESC +
      "[J" +
      "I" +
    ")[" +
    KnownNames.THREAD_INFO_DESC;
  
  public static void emitGetThreadInfos(CodeEmitter ce) {
    ce.visitMethodInsn(184,
          KnownNames.THREAD_INFO_INTERNAL,
          getThreadInfosName,
          getThreadInfosDesc, false);
  }
}
