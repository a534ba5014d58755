/*
 * Exposes feature toggles as static getters whose values are read once through RebelProperties
 * when the class initializes. Each key comes from FeatureKeys and has its own default, so changing
 * a property after that point has no effect. Only the reload trigger can change at runtime. Two
 * getters also combine their toggle with an environment check.
 */
package com.talnolio.javarebel;

/**
 * Flags for controlling individual behaviors of JRebel.
 */
public class FeatureFlags implements FeatureKeys {

  private static final boolean checkBytecode = RebelProperties.getBooleanProperty(checkBytecodeKey, false);

  private static final boolean transformStackTrace = RebelProperties.getBooleanProperty(transformStackTraceKey, true);

  private static final boolean checkClassHash = RebelProperties.getBooleanProperty(checkClassHashKey, true);

  private static final boolean debuggerIntegration = RebelProperties.getBooleanProperty(debuggerIntegrationKey, true);

  private static final boolean monitorContextClassLoader = RebelProperties.getBooleanProperty(monitorContextClassLoaderKey, false);

  /**
   * Volatile because requestReload may set it on one thread while other threads poll
   * isTriggerReload; nothing here ever clears it back to false.
   */
  private static volatile boolean triggerReload = RebelProperties.getBooleanProperty(triggerReloadKey, false);

  private static final boolean testArray = RebelProperties.getBooleanProperty(testArrayKey, false);

  private static final boolean honourSetAccessibleFalse = RebelProperties.getBooleanProperty(honourSetAccessibleFalseKey, false);
  
  private static final boolean uiRefresh = RebelProperties.getBooleanProperty(uiRefreshKey, false);
  
  private static final boolean aggressiveForwarding = RebelProperties.getBooleanProperty(aggressiveForwardingKey, false);

  private static final boolean nativeChangeDetection = RebelProperties.getBooleanProperty(nativeChangeDetectionKey, true);

  private static final boolean checkClassCast = RebelProperties.getBooleanProperty(checkClassCastKey, false);
  
  /**
   * Read by a literal key rather than a FeatureKeys constant. As with the other flags, once the
   * key is set, any value other than a trimmed, case-insensitive "true" turns it off, so "yes"
   * gives false.
   */
  private static final boolean enableTestHacks = RebelProperties.getBooleanProperty("rebel.enable_test_hacks", false);

  
  
  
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

  /**
   * Requests a reload by setting the trigger flag.
   */
  public static void requestReload() {
    triggerReload = true;
  }
  
  public static boolean isCheckClassHash() {
    return checkClassHash;
  }

  public static boolean isDebuggerIntegration() {
    // The property alone is not enough: this returns false whenever the manifest
    // Specification-Title is the agent title, even when the property is true.
    return debuggerIntegration && !AgentTitleCheck.isLrAgent();
  }

  public static boolean isTestArray() {
    return testArray;
  }
  
  /** Always off. */
  public static boolean isObsoleteFlag() {
    return false;
  }

  public static boolean isTestHacksEnabled() {
    return enableTestHacks;
  }
  
  public static boolean isHonourSetAccessibleFalse() {
    return honourSetAccessibleFalse;
  }
  
  /** Always off. */
  public static boolean isRetiredFlag() {
    return false;
  }

  public static boolean isUiRefresh() {
    return uiRefresh;
  }
  
  public static boolean isAggressiveForwarding() {
    // Forced off when the VM-name check in RebelEnvironment matches, whatever value is configured.
    return aggressiveForwarding && !RebelEnvironment.isJRockit();
  }
  
  public static boolean isNativeChangeDetection() {
    return nativeChangeDetection;
  }
  
  public static boolean isCheckClassCast() {
    return checkClassCast;
  }
}
