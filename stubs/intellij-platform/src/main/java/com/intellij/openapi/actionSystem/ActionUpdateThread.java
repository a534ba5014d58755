// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.ActionUpdateThread (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread {
  BGT, EDT
}
