// Compile-only stand-in for the IntelliJ platform class com.intellij.execution.runners.JavaProgramPatcher (newer than openapi 7.0.3);
// the IDE provides the real one and calls the registered patchers before a Java program starts.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunProfile;

public abstract class JavaProgramPatcher {

  public abstract void patchJavaParameters(Executor executor, RunProfile configuration, JavaParameters javaParameters);
}
