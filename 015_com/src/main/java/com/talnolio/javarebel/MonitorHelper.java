package com.talnolio.javarebel;

/**
 * Emits a call that maps an object to the object used as its monitor.
 *
 */
public class MonitorHelper {

  public static final String getMonitorName = "getMonitor";
  /**
   * One reference in, one out: the stack depth stays the same across this call.
   */
  public static final String getMonitorDesc = "(" +
      KnownNames.OBJECT_DESC +
    ")" +
    KnownNames.OBJECT_DESC;
  
  public static void emitGetMonitor(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.MONITOR_FACADE_INTERNAL, getMonitorName, getMonitorDesc, false);
  }
}
