/*
 * Licensing setting keys; LicensingConfig reads the exit and fatal flags once at class load.
 */
package com.talnolio.javarebel;

public interface LicensingSettingNames extends RebelConstants {
  String EXIT_EVAL_KEY = "rebel.exit_eval";
  String FATAL_LICENSING_KEY = "rebel.fatal_licensing";
  String LICENSING_ASYNC_KEY = "rebel.licensing.async";
}
