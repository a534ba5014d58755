package com.talnolio.javarebel;

/**
 * consoleLogEnabled is read once at class load and defaults to true.
 */
final class ConsoleLogSettings {

  /*
   * Show messages which we directly log to System.out/err also in communication console
   */
  static final boolean consoleLogEnabled = ConfigProperties.getBoolean("rebel.ide.console_log", true);

  private ConsoleLogSettings() {}
}
