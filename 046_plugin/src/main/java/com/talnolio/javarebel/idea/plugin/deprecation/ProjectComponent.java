/*
 * Gives each project component lifecycle hook, from open and close to init and dispose, an empty
 * default, so implementers override only what they use.
 */
package com.talnolio.javarebel.idea.plugin.deprecation;

import org.jetbrains.annotations.NotNull;

/**
 * An empty implementation of the {@link com.intellij.openapi.components.ProjectComponent} interface.
 */
@Deprecated
public interface ProjectComponent extends com.intellij.openapi.components.ProjectComponent {
  @Override
  default void projectOpened() {}

  @Override
  default void projectClosed() {}

  @Override
  default void initComponent() {}

  @Override
  default void disposeComponent() {}

  @NotNull
  @Override
  default String getComponentName() {
    // Uses the concrete class name as the component name.
    return this.getClass().getName();
  }
}
