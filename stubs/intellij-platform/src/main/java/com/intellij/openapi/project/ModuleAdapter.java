// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.project.ModuleAdapter (newer than openapi
// 7.0.3): a ModuleListener that ignores every event; the IDE provides the real one.
package com.intellij.openapi.project;

public abstract class ModuleAdapter implements ModuleListener {
}
