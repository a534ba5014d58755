// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.project.DumbAware (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.project;

/** Marks a component or action that may run while the IDE indexes. */
public interface DumbAware {
}
