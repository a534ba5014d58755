/*
 * Appends a static call to getMonitor on ClassSetHolder.MONITOR_FACADE_NAME, which replaces the
 * Object on top of the stack with the Object the helper returns.
 */
package com.talnolio.javarebel;

// Emits an invokestatic (opcode 184) call to getMonitor.
public class MonitorEmitter {

  public static final String getMonitorMethod = "getMonitor";

  public static final String getMonitorDescriptor = "(" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitGetMonitor(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.MONITOR_FACADE_NAME, getMonitorMethod, getMonitorDescriptor, false);
  }
}
