/*
 * Adapts IntelliJ's module listener with empty default bodies for all four callbacks, so a
 * listener class can override just the events it reacts to, as ModuleCacheCleaningListener does
 * with removal alone.
 */
package com.talnolio.javarebel.idea.plugin.deprecation;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.util.Function;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An empty implementation of the {@link com.intellij.openapi.project.ModuleListener} interface.
 * If possible use this directly instead, default methods added in 2017.1
 */
@NeededUntil(version = TestedIntelliJVersions.IJ_2016_3, comment = "Use interface directly, default methods added in 2017.1")
public interface ModuleListener extends com.intellij.openapi.project.ModuleListener {
  @Override
  default void moduleAdded(@NotNull Project project, @NotNull Module module) {}

  @Override
  default void beforeModuleRemoved(@NotNull Project project, @NotNull Module module) {}

  @Override
  default void moduleRemoved(@NotNull Project project, @NotNull Module module) {}

  /**
   * Rename events are ignored by default; an override can get each module's former name from
   * oldNameProvider.
   */
  @Override
  default void modulesRenamed(@NotNull Project project, @NotNull List<Module> modules, @NotNull Function<Module, String> oldNameProvider) {}
}
