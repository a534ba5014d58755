// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.util.ThrowableComputable (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.util;

public interface ThrowableComputable<T, E extends Throwable> {
  T compute() throws E;
}
