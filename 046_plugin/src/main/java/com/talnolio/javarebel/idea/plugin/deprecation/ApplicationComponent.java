/*
 * Supplies no-op defaults for the IntelliJ application component lifecycle, so an implementer
 * overrides only the hooks it needs.
 */
package com.talnolio.javarebel.idea.plugin.deprecation;

import org.jetbrains.annotations.NotNull;

/**
 * An empty implementation of the {@link com.intellij.openapi.components.ApplicationComponent} interface.
 */
@Deprecated
public interface ApplicationComponent extends com.intellij.openapi.components.ApplicationComponent {
  @Override
  default void initComponent() {}

  @Override
  default void disposeComponent() {}

  @NotNull
  @Override
  default String getComponentName() {
    // Uses the runtime class name, so each implementing class gets a distinct component name
    // without writing one.
    return this.getClass().getName();
  }
}
