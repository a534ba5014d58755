/*
 * Reads a thread's stack trace through Thread.getStackTrace, looked up by reflection once and
 * cached in a static field.
 */
package org.zeroturnaround.javarebel.integration.google;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.LoggerFactory;

public class ThreadUtil {

  private static final Method GET_STACK_TRACE_METHOD;
  static {
    Method method = null;
    try {
      method = Thread.class.getDeclaredMethod("getStackTrace");
    } catch (Throwable ex) {
      LoggerFactory.getInstance().error(ex);
    }
    GET_STACK_TRACE_METHOD = method;
  }

  public static StackTraceElement[] getStackTrace() throws Exception {
    return getStackTrace(Thread.currentThread());
  }

  public static StackTraceElement[] getStackTrace(Thread thread) throws Exception {
    // If the lookup failed during class initialisation, callers get null rather than an exception.
    if (GET_STACK_TRACE_METHOD == null) {
      return null;
    }
    return (StackTraceElement[]) GET_STACK_TRACE_METHOD.invoke(thread);
  }
}
