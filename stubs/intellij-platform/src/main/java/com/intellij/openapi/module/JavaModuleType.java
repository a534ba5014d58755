// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.module.JavaModuleType (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.module;

public abstract class JavaModuleType extends ModuleType {
  protected JavaModuleType(String id) {
    super(id);
  }
}
