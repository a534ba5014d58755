// Compile-only stand-in for the IntelliJ platform Gradle plug-in interface org.jetbrains.plugins.gradle.service.project.ProjectResolverContext;
// the IDE's Gradle plug-in provides the real one while it imports a project.
package org.jetbrains.plugins.gradle.service.project;

public interface ProjectResolverContext {

  String getProjectPath();
}
