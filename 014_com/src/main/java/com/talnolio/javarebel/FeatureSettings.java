/*
 * Reads the feature switches from ConfigProperties once, at class initialization, into static
 * fields and exposes them through static getters. Only triggerReload can change afterwards,
 * through triggerReload(). Two facts about the VM are also derived at load time. One is whether
 * class redefinition should be used, which combines the redefine switch with a VM-specific probe
 * of startup arguments and version properties. The other is a Java feature level from 5 to 8,
 * found by probing for platform classes. Static initializers run in textual order, so the fields
 * these derivations read are declared above them.
 */
package com.talnolio.javarebel;

import java.lang.management.ManagementFactory;

public class FeatureSettings implements FeatureKeys {

    private static final boolean checkBytecode = ConfigProperties.getBoolean(checkBytecodeKey, false);
    private static final boolean transformStackTrace = ConfigProperties.getBoolean(transformStackTraceKey, true);
    private static final boolean checkClassHash = ConfigProperties.getBoolean(checkClassHashKey, true);
    private static final boolean debuggerIntegration = ConfigProperties.getBoolean(debuggerIntegrationKey, true);
    private static final boolean monitorContextClassLoader = ConfigProperties.getBoolean(monitorContextClassLoaderKey, false);
    /**
     * This is the only switch that can change after loading, so it is volatile: a call to
     * triggerReload() on one thread is seen by isTriggerReload() on others.
     */
    private static volatile boolean triggerReload = ConfigProperties.getBoolean(triggerReloadKey, false);
    private static final boolean testArray = ConfigProperties.getBoolean(testArrayKey, false);
    private static final boolean honourSetAccessibleFalse = ConfigProperties.getBoolean(honourSetAccessibleFalseKey, false);
    private static final boolean uiRefresh = ConfigProperties.getBoolean(uiRefreshKey, false);
    private static final boolean aggressiveForwarding = ConfigProperties.getBoolean(aggressiveForwardingKey, false);
    private static final boolean nativeChangeDetection = ConfigProperties.getBoolean(nativeChangeDetectionKey, true);
    private static final boolean checkClassCast = ConfigProperties.getBoolean(checkClassCastKey, false);
    private static final boolean redefineClass = ConfigProperties.getBoolean(DebugSettingNames.REDEFINE_CLASS_KEY, true);
    private static final boolean enableTestHacks = ConfigProperties.getBoolean("rebel.enable_test_hacks", false);


    public static boolean isCheckBytecode() {
        return checkBytecode;
    }

    public static boolean isTransformStackTrace() {
        return transformStackTrace;
    }

    public static boolean isMonitorContextClassLoader() {
        return monitorContextClassLoader;
    }

    public static boolean isTriggerReload() {
        return triggerReload;
    }

    public static void triggerReload() {
        triggerReload = true;
    }

    public static boolean isCheckClassHash() {
        return checkClassHash;
    }

    public static boolean isDebuggerIntegration() {
        return debuggerIntegration;
    }

    public static boolean isTestArray() {
        return testArray;
    }

    public static boolean isHotSwapDisabled() {
        return false;
    }

    public static boolean isEnableTestHacks() {
        return enableTestHacks;
    }

    public static boolean isHonourSetAccessibleFalse() {
        return honourSetAccessibleFalse;
    }

    public static boolean isUnusedFlag() {
        return false;
    }

    public static boolean isUiRefresh() {
        return uiRefresh;
    }

    public static boolean isAggressiveForwarding() {
        // The configured switch is ignored on JRockit, where this always returns false.
        return aggressiveForwarding && !RebelConfig.isJRockitVm();
    }

    public static boolean isNativeChangeDetection() {
        return nativeChangeDetection;
    }

    public static boolean isCheckClassCast() {
        return checkClassCast;
    }

    /**
     * On JRockit this returns false as soon as any argument starts with a JDWP debug option, and
     * true when none does. On IBM VMs it defers to isIbmJ9Java16. On any other VM it returns
     * false.
     */
    private static boolean detectDebugger() {
        if (RebelConfig.isJRockitVm()) {
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (arg.startsWith("-Xdebug") || arg.startsWith("-Xrunjdwp:transport=") || arg.startsWith("-agentlib:jdwp")) {
                    return false;
                }
            }
            return true;
        } else if (RebelConfig.isIbmVm()) {
            return isIbmJ9Java16();
        }
        return false;
    }

    public static boolean isIbmJ9Java16() {
        if (RebelConfig.isIbmVm()) {
            // Both the specification version and the full version string must match. If either
            // property is missing, the result is false.
            String vspec = System.getProperty("java.specification.version");
            if (vspec != null && vspec.equals("1.6")) {
                String vfull = System.getProperty("java.fullversion");
                if (vfull != null && vfull.startsWith("J2RE 1.6.0 IBM J9 2.4") && vfull.contains("jvmxi3260-")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This runs after redefineClass has been initialized, because static fields are set in
     * declaration order and shouldRedefineClass reads both.
     */
    private static final boolean debuggerAttached = detectDebugger();

    public static boolean shouldRedefineClass() {
        // Example: with rebel.redefine_class left at its default of true on a JRockit VM started
        // without debug arguments, debuggerAttached is true, so this returns false.
        return redefineClass && !debuggerAttached;
    }

    private static final int javaVersionLevel = computeJavaVersionLevel();

    /**
     * Each probe loads through the bootstrap loader (null) without initializing the class, and a
     * success raises the level by one. The first missing class throws, and the catch keeps the
     * level reached so far. Example: when Deque and Path exist but java.util.function.Function
     * does not, the result is 7. Newer runtimes still report 8.
     */
    private static int computeJavaVersionLevel() {
        int result = 5;
        try {
            Class.forName("java.util.Deque", false, null);
            result = 6;
            Class.forName("java.nio.file.Path", false, null);
            result = 7;
            Class.forName("java.util.function.Function", false, null);
            result = 8;
        } catch (Throwable x) {
            // ignore
        }
        return result;
    }

    public static int getJavaVersionLevel() {
        return javaVersionLevel;
    }

}
