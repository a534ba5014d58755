/*
 * Appends one static call to getMonitor on the owner named by monitorHelperName. It pops one
 * object from the operand stack and pushes one object back, leaving the stack depth unchanged.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.monitorHelperName;
import static com.talnolio.javarebel.ClassNameConstants.objectDescriptor;

// Emits INVOKESTATIC (184) calls to the monitor hook.
public class MonitorCalls {

    public static final String GET_MONITOR = "getMonitor";
    public static final String GET_MONITOR_DESC = "(" + objectDescriptor + ")" + objectDescriptor + "";
    public static void emitGetMonitor(MethodVisitor mg) {
        mg.visitMethodInsn(184, monitorHelperName, GET_MONITOR, GET_MONITOR_DESC, false);
    }

}
