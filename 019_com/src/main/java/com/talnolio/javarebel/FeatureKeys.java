/*
 * Holds the property names behind FeatureFlags, which implements this interface so it can use them
 * unqualified. Each flag's default lives in FeatureFlags, not here, and renaming a value changes
 * which configuration entry a flag reads.
 */
package com.talnolio.javarebel;

/**
 * Property keys for individual feature toggles.
 */
public interface FeatureKeys {
  String checkBytecodeKey = "rebel.check_bytecode";

  String checkClassHashKey = "rebel.check_class_hash";

  String debuggerIntegrationKey = "rebel.debugger_integration";

  String monitorContextClassLoaderKey = "rebel.monitor_context_class_loader";

  String transformStackTraceKey = "rebel.transform_stack_trace";
  
  String triggerReloadKey = "rebel.trigger_reload";

  String testArrayKey = "rebel.test_array";
  
  String honourSetAccessibleFalseKey = "rebel.honour_set_accessible_false";
  
  String uiRefreshKey = "rebel.ui_refresh";

  String aggressiveForwardingKey = "rebel.aggressive_forwarding";
  
  String nativeChangeDetectionKey = "rebel.native_change_detection";  
  
  String checkClassCastKey = "rebel.check_class_cast";
}
