// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.projectRoots.JavaSdkType (newer than
// openapi 7.0.3); the IDE provides the real one, which the SDK types of Java runtimes implement.
package com.intellij.openapi.projectRoots;

public interface JavaSdkType {
  String getBinPath(Sdk sdk);

  String getToolsPath(Sdk sdk);

  String getVMExecutablePath(Sdk sdk);
}
