/*
 * Signals that a class was retransformed, and does nothing unless debugger notifications are
 * enabled. It either delegates to a trap or defines and loads a tiny empty class whose name is
 * derived from the class name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class RetransformNotifier {
    private static final Logger2 logger = Logger2.getLogger("DebuggerNotify");

    public static void notifyRetransform(String name) {
        if (!DebuggerState.enabled) {
            return;
        }
        StopWatch watch = LoggerFactory.getLogger("DebuggerNotify").createStopWatch("debugger_notifyRetransform");
        try {
            if (!DebuggerIntegrationFactory.useRetransformationTrap) {
                logger.info("retransformation notification for '{}' using temp class", name);

                // temporary class name derived from the notified class
                String tempName = "$$RE$" + name;
                String tempNameSlashed = tempName.replace('.', '/');
                ClassWriter writer = new ClassWriter(0);
                // class version 50 (Java 6), access ACC_SYNTHETIC | ACC_SUPER
                writer.visit(50, 4128, tempNameSlashed, null, "java/lang/Object", null);
                writer.visitEnd();
                // A fresh loader on each call lets the same temp name be defined again without a
                // duplicate-class error.
                TempClassLoader loader = new TempClassLoader();
                loader.defineTempClass(tempName, writer.toByteArray());
                try {
                    // Loads and initializes the class through the same loader that defined it.
                    Class.forName(tempName, true, loader);
                } catch (ClassNotFoundException e) {
                    // It should definetly not reach here.
                }
            } else {
                DebuggerIntegrationFactory.trapRetransformation(name);
            }
        } finally {
            // The timing is recorded even when defining the class throws.
            watch.stop();
        }
    }
}
