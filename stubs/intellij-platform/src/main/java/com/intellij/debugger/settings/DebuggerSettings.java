// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.settings.DebuggerSettings (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.debugger.settings;

import com.intellij.openapi.application.ApplicationManager;

public abstract class DebuggerSettings {
  public static final String RUN_HOTSWAP_ALWAYS = "RunHotswapAlways";
  public static final String RUN_HOTSWAP_NEVER = "RunHotswapNever";
  public static final String RUN_HOTSWAP_ASK = "RunHotswapAsk";

  public String RUN_HOTSWAP_AFTER_COMPILE = RUN_HOTSWAP_ASK;

  public static DebuggerSettings getInstance() {
    return ApplicationManager.getApplication().getComponent(DebuggerSettings.class);
  }
}
