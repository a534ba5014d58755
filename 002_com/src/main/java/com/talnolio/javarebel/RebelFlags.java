/*
 * Reads debug and bytecode-processing switches once through PluginConfig into static fields during
 * class initialization, which runs in declaration order, and returns them through plain getters.
 * Because the values are cached, a property changed later is not seen. A few results are derived
 * rather than read: the indy default and isRedefineClass depend on the VM detected by
 * EnvironmentCheck, getSplitThreshold on isForceRetransform, and getReflectionPackage on the Java
 * version. Boolean defaults differ from flag to flag, so check the second argument before assuming
 * a switch is off by default.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * This class pre-loads all the frequently used boolean and other flags,
 * initialized once.
 */
public class RebelFlags implements DebugSettingNames {

  private static final boolean checkBytecode = PluginConfig.getSetting(CHECK_BYTECODE_KEY, false);

  private static final boolean transformStackTrace = PluginConfig.getSetting(TRANSFORM_STACK_TRACE_KEY, true);

  private static final boolean checkClassHash = PluginConfig.getSetting(CHECK_CLASS_HASH_KEY, true);

  private static final boolean useNormalizedClassHash = PluginConfig.getSetting(USE_NORMALIZED_CLASS_HASH_KEY, false);

  private static final String logClassHash = PluginConfig.getSetting(LOG_CLASS_HASH_KEY);

  private static final boolean debuggerIntegration = PluginConfig.getSetting(DEBUGGER_INTEGRATION_KEY, true);

  private static final boolean monitorContextClassLoader = PluginConfig.getSetting(MONITOR_CONTEXT_CLASS_LOADER_KEY, false);

  /**
   * Volatile and not final, unlike the other flags, so a write to it becomes visible to every
   * thread calling isTriggerReload.
   */
  private static volatile boolean triggerReload = PluginConfig.getSetting(TRIGGER_RELOAD_KEY, false);

  private static final boolean testArray = PluginConfig.getSetting(TEST_ARRAY_KEY, false);

  private static final boolean debugSync = PluginConfig.getSetting(DEBUG_SYNC_KEY, false);

  private static final boolean nativeChangeDetection = PluginConfig.getSetting(NATIVE_CHANGE_DETECTION_KEY, true);

  private static final boolean checkClassCast = PluginConfig.getSetting(CHECK_CLASS_CAST_KEY, false);

  private static final boolean redefineClass = PluginConfig.getSetting(REDEFINE_CLASS_KEY, true);

  private static final boolean redefineClassForce = PluginConfig.getSetting(REDEFINE_CLASS_FORCE_KEY, false);

  private static final String invalidFrames = PluginConfig.getSetting(INVALID_FRAMES_KEY);

  /**
   * Default example: a Java 11 VM matched by none of the computeIndyDefault checks gives true; a
   * VM matched by isOpenJ9Vm, or any Java 8 VM, gives false. An explicit rebel.indy value replaces
   * this default.
   */
  private static final boolean indy = PluginConfig.getSetting(INDY_KEY, EnvironmentUtil.hasJava9() && !computeIndyDefault());

  private static final boolean systemForwardingReflect = PluginConfig.getSetting(SYSTEM_FORWARDING_REFLECT_KEY, true);

  /**
   * Defaults to an empty string rather than null, as forceClinit does, whereas string settings
   * with a null default, such as classCacheDir and reloadOrder, can return null.
   */
  private static final String stacktraceClinit = PluginConfig.getSetting(STACKTRACE_CLINIT_KEY, "");

  private static final boolean castSafeLdc = PluginConfig.getSetting(CAST_SAFE_LDC_KEY, true);

  private static final boolean deferInit = PluginConfig.getSetting(DEFER_INIT_KEY, true);

  private static final boolean dependencyReload = PluginConfig.getSetting(DEPENDENCY_RELOAD_KEY, true);

  private static final boolean splitMethod = PluginConfig.getSetting(SPLIT_METHOD_KEY, true);

  private static final boolean generateFieldAccessor = PluginConfig.getSetting(GENERATE_FIELD_ACCESSOR_KEY, true);

  private static final boolean classCache = PluginConfig.getSetting(CLASS_CACHE_KEY, true);

  private static final String classCacheDir = PluginConfig.getSetting(CLASS_CACHE_DIR_KEY, null);

  private static final String reloadOrder = PluginConfig.getSetting(RELOAD_ORDER_KEY, null);

  private static final boolean varHandles = PluginConfig.getSetting(VAR_HANDLES_KEY, true);

  private static final boolean hasJava9Flag = PluginConfig.isEnableTestHacks();

  private static final boolean redefineEnabled = PluginConfig.isBackgroundReload();

  private static final String forceClinit = PluginConfig.getSetting(FORCE_CLINIT_KEY, "");

  private static final String debugRetransform = PluginConfig.getSetting(DEBUG_RETRANSFORM_KEY, null);

  private static final boolean pluginValidation = PluginConfig.getSetting(PLUGIN_VALIDATION_KEY, true);

  /**
   * @return true if rebel.check_bytecode=true
   */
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

  public static boolean isCheckClassHash() {
    return checkClassHash;
  }

  public static boolean isUseNormalizedClassHash() {
    return useNormalizedClassHash;
  }

  public static String getLogClassHash() {
    return logClassHash;
  }

  public static boolean isDebuggerIntegration() {
    return debuggerIntegration;
  }

  public static boolean isTestArray() {
    return testArray;
  }

  public static boolean isClassDumpEnabled() {
    return false;
  }

  public static boolean isDebugSync() {
    return debugSync;
  }

  public static boolean isRedefineEnabled() {
    return redefineEnabled;
  }

  public static boolean isJava9Flag() {
    return hasJava9Flag;
  }

  public static boolean isNativeChangeDetection() {
    return nativeChangeDetection;
  }

  public static boolean isCheckClassCast() {
    return checkClassCast;
  }

  public static boolean isIndyEnabled() {
    return indy;
  }

  public static boolean isSystemForwardingReflect() {
    return systemForwardingReflect;
  }

  public static String getStacktraceClinit() {
    return stacktraceClinit;
  }

  public static boolean isCastSafeLdc() {
    return castSafeLdc;
  }

  public static boolean isDeferInit() {
    return deferInit;
  }

  public static boolean isDependencyReload() {
    return dependencyReload;
  }

  public static boolean isSplitMethod() {
    return splitMethod;
  }

  public static boolean isForceRetransform() {
    return false;
  }

  /**
   * Since isForceRetransform returns false, the result is 0xffff (65535); the other branch would
   * give 10000 on IBM/OpenJ9 or Java 9+ VMs and 500 otherwise.
   */
  public static int getSplitThreshold() {
    if (isForceRetransform()) {
      return EnvironmentCheck.isIbmOrOpenJ9() || EnvironmentUtil.hasJava9() ? 10000 : 500;
    }
    return 0xffff;
  }

  public static boolean isClassCacheEnabled() {
    return classCache;
  }

  public static String getClassCacheDir() {
    return classCacheDir;
  }

  public static String getReloadOrder() {
    return reloadOrder;
  }

  public static boolean isVarHandles() {
    return varHandles;
  }

  public static boolean isGenerateFieldAccessor() {
    return generateFieldAccessor;
  }

  /**
   * A VM matched by isOpenJ9Vm returns true before the IBM branch is reached. Other IBM/OpenJ9 VMs
   * return true for a Java 8 service release, and otherwise whether the spec is Java 8. VMs
   * matched by isZingVm or isDynamicCodeEvolutionVm return true, and all others return false.
   */
  private static boolean computeIndyDefault() {
    if (EnvironmentCheck.isOpenJ9Vm()) return true;
    if (EnvironmentCheck.isIbmOrOpenJ9()) {
      if (EnvironmentCheck.isIbmJava8ServiceRelease()) {
        return true;
      } else {
        return EnvironmentCheck.isJava8Spec();
      }
    } else if (EnvironmentCheck.isZingVm() || EnvironmentCheck.isDynamicCodeEvolutionVm()) {
      return true;
    }
    return false;
  }

  public static String getForceClinit() {
    return forceClinit;
  }

  public static String getDebugRetransform() {
    return debugRetransform;
  }

  /**
   * @return true unless rebel.plugin_validation=false
   */
  public static boolean isPluginValidationEnabled() {
    return pluginValidation;
  }

  /**
   * Evaluated during class initialization after every flag above, so SuperInitVerifier.isVerified
   * is consulted once and its answer cached.
   */
  private static final boolean environmentCheck = SuperInitVerifier.isVerified();

  public static boolean isEnvironmentCheck() {
    return environmentCheck;
  }

  /**
   * Computed directly from the VM checks, so an explicit rebel.indy value does not change
   * isRedefineClass.
   */
  private static final boolean indyDefault = computeIndyDefault();

  public static boolean isRedefineClass() {
    // && binds tighter than ||, so the force key alone returns true; otherwise
    // rebel.redefine_class must be true and the VM must not be matched by computeIndyDefault. For
    // example, on OpenJ9 with default settings the result is false.
    return redefineClassForce || redefineClass && !indyDefault;
  }

  public static String getInvalidFrames() {
    return invalidFrames;
  }

  private static final int javaVersion = EnvironmentUtil.getJavaVersion();

  public static int getJavaVersion() {
    return javaVersion;
  }

  public static String getReflectionPackage() {
    // Returns the slash-separated internal package name: Java 8 gives sun/reflect and Java 11
    // gives jdk/internal/reflect.
    return getJavaVersion() < 9 ? "sun/reflect" : "jdk/internal/reflect";
  }
}
