// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.PlatformDataKeys (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.actionSystem;

public class PlatformDataKeys extends CommonDataKeys {
}
