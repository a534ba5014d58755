/*
 * Reports whether any JVM argument's text contains "gragent.jar". A NoClassDefFoundError raised
 * while reading the arguments counts as no agent.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class GrAgentCheck {
    public static boolean isGroovyDebugAgentEnabled() {
        try {
            for (Object argument : MiscUtil.getVmArguments()) {
                if (String.valueOf(argument).indexOf("gragent.jar") != -1) {
                    return true;
                }
            }
            return false;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }
}
