// Compile-only stand-in for the IntelliJ platform class org.jetbrains.jps.model.java.JavaSourceRootType (not in openapi 7.0.3); the IDE
// provides the real one.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public final class JavaSourceRootType extends JpsModuleSourceRootType<Object> {

  public static final JavaSourceRootType SOURCE = new JavaSourceRootType(false);
  public static final JavaSourceRootType TEST_SOURCE = new JavaSourceRootType(true);

  private final boolean forTests;

  private JavaSourceRootType(boolean forTests) {
    this.forTests = forTests;
  }

  @Override
  public boolean isForTests() {
    return forTests;
  }
}
