package com.talnolio.javarebel;

/**
 * Helper class for generating calls to the monitor lookup method.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class MonitorEmitter {
    public static final String getMonitorName = "getMonitor";

    public static final String getMonitorDescriptor = "(" + RuntimeNames.OBJECT_DESC + ")" + RuntimeNames.OBJECT_DESC + "";

    /**
     * Replaces the object on top of the stack with the returned object, so the stack depth is
     * unchanged.
     */
    public static void emitGetMonitor(MethodVisitor me) {
        me.visitMethodInsn(184, RuntimeNames.MONITOR_OWNER, getMonitorName, getMonitorDescriptor);
    }

}
