// Compile-only stand-in for the IntelliJ platform class com.intellij.xdebugger.settings.XDebuggerSettings (newer than
// openapi 7.0.3); the IDE provides the real one. Here the settings keep their id and
// are found as application components.
package com.intellij.xdebugger.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.options.Configurable;

public abstract class XDebuggerSettings<T> implements PersistentStateComponent<T> {

  private final String id;

  protected XDebuggerSettings(String id) {
    this.id = id;
  }

  public final String getId() {
    return id;
  }

  public abstract Configurable createConfigurable();

  protected static <S extends XDebuggerSettings<?>> S getInstance(Class<S> aClass) {
    return ApplicationManager.getApplication().getComponent(aClass);
  }
}
