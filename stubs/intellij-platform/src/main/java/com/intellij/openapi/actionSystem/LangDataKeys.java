// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.LangDataKeys (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.module.Module;

public class LangDataKeys extends PlatformDataKeys {
  public static final DataKey<Module> MODULE = DataKeys.MODULE;
}
