// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.actionSystem.DataContext in its newer
// form (getData(DataKey)) that replaces the openapi 7.0.3 one; the IDE provides the real one. Members as in 7.0.3.
package com.intellij.openapi.actionSystem;

public interface DataContext {

  Object getData(String dataId);

  /** The value that the key names in this context, or null. */
  default <T> T getData(DataKey<T> key) {
    return key.getData(this);
  }
}
