// Compile-only stand-in for the IntelliJ platform Gradle plug-in class org.jetbrains.plugins.gradle.service.project.GradleProjectResolver; the
// IDE's Gradle plug-in provides the real one. It leaves the output directories of a source set in its node's user data.
package org.jetbrains.plugins.gradle.service.project;

import com.intellij.openapi.util.Key;

public class GradleProjectResolver {

  public static final Key<Object> GRADLE_OUTPUTS = Key.create("gradleOutputs");
}
