// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.roots.ModuleRootListener in its newer
// form (default methods) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.roots;

import java.util.EventListener;

public interface ModuleRootListener extends EventListener {

  default void beforeRootsChange(ModuleRootEvent event) {
  }

  default void rootsChanged(ModuleRootEvent event) {
  }
}
