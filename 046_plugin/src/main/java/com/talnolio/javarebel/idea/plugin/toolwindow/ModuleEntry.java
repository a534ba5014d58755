/*
 * Wraps a project module as a table row entry. The shared GROUP_OPS entry has no module, and
 * getModule throws for it, so callers must compare against GROUP_OPS first.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow;

import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;

public class ModuleEntry {

  public static final ModuleEntry GROUP_OPS = new ModuleEntry(null);

  private final Module module;

  private ModuleEntry(Module module) {
    this.module = module;
  }

  public static ModuleEntry of(@NotNull Module module) {
    return new ModuleEntry(module);
  }

  public Module getModule() {
    if (this == GROUP_OPS) {
      throw new IllegalArgumentException("Missing check for group entry");
    }
    return module;
  }
}
