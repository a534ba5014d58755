// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.components.PersistentStateComponent in
// its newer form (noStateLoaded()) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {

  T getState();

  void loadState(T state);

  /** Called when no state is stored for the component. */
  default void noStateLoaded() {
  }
}
