// Compile-only stand-in for the IntelliJ platform class org.jetbrains.jps.model.module.JpsModuleSourceRootType (not in openapi 7.0.3); the
// IDE provides the real one. The kind of a module's source root.
package org.jetbrains.jps.model.module;

public abstract class JpsModuleSourceRootType<P> {

  public boolean isForTests() {
    return false;
  }
}
