// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.project.ModuleListener in its newer
// form (default methods, modulesRenamed with the old-name provider) that replaces the openapi 7.0.3 one; the IDE
// provides the real one.
package com.intellij.openapi.project;

import com.intellij.openapi.module.Module;
import com.intellij.util.Function;

import java.util.EventListener;
import java.util.List;

public interface ModuleListener extends EventListener {

  default void moduleAdded(Project project, Module module) {
  }

  default void beforeModuleRemoved(Project project, Module module) {
  }

  default void moduleRemoved(Project project, Module module) {
  }

  default void modulesRenamed(Project project, List<Module> modules, Function<Module, String> oldNameProvider) {
  }
}
