// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.components.StoragePathMacros (newer than
// openapi 7.0.3); the IDE provides the real one. The macros are the storage file names that the IDE expands.
package com.intellij.openapi.components;

public final class StoragePathMacros {

  public static final String WORKSPACE_FILE = "$WORKSPACE_FILE$";

  private StoragePathMacros() {
  }
}
