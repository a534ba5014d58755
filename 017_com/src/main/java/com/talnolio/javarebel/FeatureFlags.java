/*
 * Reads rebel.* options from ConfigProperties once, while the class initializes, into private
 * static fields, and exposes each through a static getter; the default given at each read is used
 * when the property is absent. Most flags are final. Of the rest, only triggerReload and
 * reloadTriggered change at runtime, through requestReload and markReloadTriggered, and only ever
 * from false to true. Some getters are protected, so only same-package code such as
 * JvmCapabilities can ask about class redefinition, hotswap, the magic accessor and isolation.
 */
package com.talnolio.javarebel;

/**
 * Holds configurable options and optional features of JRebel.
 */
public class FeatureFlags {

  /**
   * Each value is read when the class initializes, so changing a property afterwards has no effect
   * on these getters. fastBoot defaults to true and is also consulted by JvmCapabilities when
   * deciding whether redefinition is allowed.
   */
  private static final boolean fastBoot = ConfigProperties.getBoolean("rebel.fast_boot", true);
  private static final boolean shortNames = ConfigProperties.getBoolean("rebel.short_names", true);

  private static final boolean renameThis = ConfigProperties.getBoolean("rebel.rename_this", true);
  private static final boolean checkBytecode = ConfigProperties.getBoolean("rebel.check_bytecode", false);
  private static final boolean computeFrames = ConfigProperties.getBoolean("rebel.compute_frames", false);
  private static final boolean transformStackTrace = ConfigProperties.getBoolean("rebel.transform_stack_trace", true);
  private static final boolean honourSetAccessibleFalse = ConfigProperties.getBoolean("rebel.honour_set_accessible_false", false);
  private static final boolean filterConflictingTypes = ConfigProperties.getBoolean("rebel.filter_conflicting_types", false);
  private static final boolean filterMissingTypes = ConfigProperties.getBoolean("rebel.filter_missing_types", false);
  private static boolean fastModifiers = ConfigProperties.getBoolean("rebel.fast_modifiers", true);
  private static boolean allowClassRename = ConfigProperties.getBoolean("rebel.allow_class_rename", true);
  private static boolean redefineClass = ConfigProperties.getBoolean("rebel.redefine_class", true);
  private static boolean redefineOnInit = ConfigProperties.getBoolean("rebel.redefine_on_init", false);
  private static boolean hotswap = ConfigProperties.getBoolean("rebel.hotswap", true);
  private static boolean magicAccessor = ConfigProperties.getBoolean("rebel.magic_accessor", true);
  private static boolean isolateGeneratedClasses = ConfigProperties.getBoolean("rebel.isolate_generated_classes", false);
  private static boolean changeClassModifiers = ConfigProperties.getBoolean("rebel.change_class_modifiers", true);
  private static boolean pollClassChanges = ConfigProperties.getBoolean("rebel.poll_class_changes", false);
  private static final boolean oldAnonymousInnerClasses = ConfigProperties.getBoolean("rebel.old_anonymous_inner_classes", false);
  private static final boolean checkClassHash = ConfigProperties.getBoolean("rebel.check_class_hash", false);
  private static final boolean debuggerIntegration = ConfigProperties.getBoolean("rebel.debugger_integration", true);
  private static final boolean serialization = ConfigProperties.getBoolean("rebel.serialization", true);
  private static final boolean monitorContextClassLoader = ConfigProperties.getBoolean("rebel.monitor_context_class_loader", false);
  private static final boolean ignoreCompilationErrors = ConfigProperties.getBoolean("rebel.ignore_compilation_errors", false);
  /**
   * Kept as the raw string, default "false", rather than parsed as a boolean, so callers of
   * getAlwaysRerunClinit interpret its value themselves.
   */
  private static final String alwaysRerunClinit = ConfigProperties.getString("rebel.always.rerun.clinit", "false");
  /**
   * triggerReload records that a reload was asked for, by the rebel.trigger_reload property or by
   * requestReload, while reloadTriggered records that it happened, via markReloadTriggered. Both
   * are volatile, so a set from one thread is visible to readers on others. JvmCapabilities treats
   * them differently: full capability needs isReloadTriggered, while isRedefinitionAllowed without
   * full capability needs isTriggerReload to be false.
   */
  private static volatile boolean triggerReload = ConfigProperties.getBoolean("rebel.trigger_reload", false);
  private static volatile boolean reloadTriggered = false;
  private static final boolean enableTestHacks = ConfigProperties.getBoolean("rebel.enable_test_hacks", false);
  private static final boolean uiRefresh = ConfigProperties.getBoolean("rebel.ui_refresh", false);
  private static final boolean aggressiveForwarding = ConfigProperties.getBoolean("rebel.aggressive_forwarding", false);
  private static final boolean checkClassCast = ConfigProperties.getBoolean("rebel.check_class_cast", false);

  public static boolean isFastBoot() {
    return fastBoot;
  }

  public static boolean isRenameThis() {
    return renameThis;
  }

  public static boolean isCheckBytecode() {
    return checkBytecode;
  }

  public static boolean isComputeFrames() {
    return computeFrames;
  }

  public static boolean isTransformStackTrace() {
    return transformStackTrace;
  }

  public static boolean isHonourSetAccessibleFalse() {
    return honourSetAccessibleFalse;
  }

  public static boolean isSerialization() {
    return serialization;
  }

  public static boolean isMonitorContextClassLoader() {
    return monitorContextClassLoader;
  }

  public static boolean isFilterConflictingTypes() {
    return filterConflictingTypes;
  }
  
  /**
   * True when either filter property is on; for example, rebel.filter_missing_types=true alone
   * makes this true while isFilterConflictingTypes stays false.
   */
  public static boolean isFilteringAnyTypes() {
    return filterMissingTypes || filterConflictingTypes;
  }

  public static boolean isFastModifiers() {
    return fastModifiers;
  }

  public static boolean isAllowClassRename() {
    return allowClassRename;
  }

  protected static boolean isRedefineClass() {
    return redefineClass;
  }

  public static boolean isRedefineOnInit() {
    return redefineOnInit;
  }

  protected static boolean isHotswap() {
    return hotswap;
  }

  protected static boolean isMagicAccessor() {
    return magicAccessor;
  }

  protected static boolean isIsolateGeneratedClasses() {
    return isolateGeneratedClasses;
  }

  /** Always off. */
  public static boolean isParallelLoaderEnabled() {
    // No property backs this flag, so configuration cannot turn it on.
    return false;
  }

  public static boolean isChangeClassModifiers() {
    return changeClassModifiers;
  }

  public static void markReloadTriggered() {
    // Nothing in this class resets the flag, so once it is marked, isReloadTriggered returns true
    // for the rest of the run.
    reloadTriggered = true;
  }

  public static boolean isReloadTriggered() {
    return reloadTriggered;
  }

  public static boolean isTriggerReload() {
    return triggerReload;
  }

  public static void requestReload() {
    // Like markReloadTriggered, this only sets a flag and does not perform a reload itself. Once
    // it is set, JvmCapabilities.isRedefinitionAllowed depends on full capability alone.
    triggerReload = true;
  }

  public static boolean isShortNames() {
    return shortNames;
  }

  public static boolean isCheckClassHash() {
    return checkClassHash;
  }

  public static boolean isDebuggerIntegration() {
    return debuggerIntegration;
  }

  public static boolean isIgnoreCompilationErrors() {
    return ignoreCompilationErrors;
  }

  public static String getAlwaysRerunClinit() {
    return alwaysRerunClinit;
  }

  public static boolean isOldAnonymousInnerClasses() {
    return oldAnonymousInnerClasses;
  }

  public static boolean isTestHacksEnabled() {
    return enableTestHacks;
  }

  public static boolean isUiRefresh() {
    return uiRefresh;
  }

  public static boolean isAggressiveForwarding() {
    // The flag is forced off on a JRockit VM, whatever the property says.
    return aggressiveForwarding && !RebelEnvironment.isJRockitVm();
  }

  public static boolean isCheckClassCast() {
    return checkClassCast;
  }
}
