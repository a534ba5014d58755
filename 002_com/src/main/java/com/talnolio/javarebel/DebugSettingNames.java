/*
 * Holds the property keys for debug and bytecode-processing switches as interface constants, so an
 * implementing class such as RebelFlags can name them without qualification. RebelFlags reads them
 * through PluginConfig.getSetting once, during its class initialization. Changing one of these
 * properties after that point therefore has no effect on its getters.
 */
package com.talnolio.javarebel;

/**
 * Setting names for debug APIs.
 */
public interface DebugSettingNames {

  public static final String CHECK_BYTECODE_KEY = "rebel.check_bytecode";

  public static final String LOG_CLASS_HASH_KEY = "rebel.log_class_hash";

  public static final String CHECK_CLASS_HASH_KEY = "rebel.check_class_hash";

  public static final String USE_NORMALIZED_CLASS_HASH_KEY = "rebel.use_normalized_class_hash";

  public static final String DEBUGGER_INTEGRATION_KEY = "rebel.debugger_integration";

  public static final String MONITOR_CONTEXT_CLASS_LOADER_KEY = "rebel.monitor_context_class_loader";

  public static final String TRANSFORM_STACK_TRACE_KEY = "rebel.transform_stack_trace";

  public static final String TRIGGER_RELOAD_KEY = "rebel.trigger_reload";

  public static final String TEST_ARRAY_KEY = "rebel.test_array";

  public static final String NATIVE_CHANGE_DETECTION_KEY = "rebel.native_change_detection";

  public static final String CHECK_CLASS_CAST_KEY = "rebel.check_class_cast";

  public static final String STACKTRACE_CLINIT_KEY = "rebel.stacktrace_clinit";

  public static final String CAST_SAFE_LDC_KEY = "rebel.cast_safe_ldc";

  public static final String DEFER_INIT_KEY = "rebel.defer_init";

  public static final String REDEFINE_CLASS_KEY = "rebel.redefine_class";

  /**
   * RebelFlags.isRedefineClass lets this force key win over both rebel.redefine_class and the indy
   * default computed for the VM.
   */
  public static final String REDEFINE_CLASS_FORCE_KEY = "rebel.redefine_class.force";

  public static final String INVALID_FRAMES_KEY = "rebel.invalid_frames";

  /**
   * In RebelFlags its default is true only on Java 9 or later VMs that computeIndyDefault does not
   * match.
   */
  public static final String INDY_KEY = "rebel.indy";

  public static final String SYSTEM_FORWARDING_REFLECT_KEY = "rebel.system_forwarding_reflect";

  public static final String CLASSDUMP_KEY = "rebel.classdump";

  public static final String DEPENDENCY_RELOAD_KEY = "rebel.dependency_reload";

  public static final String SPLIT_METHOD_KEY = "rebel.split_method";

  public static final String GENERATE_FIELD_ACCESSOR_KEY = "rebel.generate_field_accessor";

  public static final String CLASS_CACHE_KEY = "rebel.class.cache";
  /**
   * The directory key extends the cache key's name, but the two are read separately, and the
   * directory defaults to null.
   */
  public static final String CLASS_CACHE_DIR_KEY = "rebel.class.cache.dir";

  public static final String RELOAD_ORDER_KEY = "rebel.reload_order";

  public static final String VAR_HANDLES_KEY = "rebel.var_handles";

  public static final String DEBUG_SYNC_KEY = "rebel.debug_sync";

  public static final String FORCE_CLINIT_KEY = "rebel.force.clinit";

  public static final String DEBUG_RETRANSFORM_KEY = "rebel.debug_retransform";

  public static final String PLUGIN_VALIDATION_KEY = "rebel.plugin_validation";
}
