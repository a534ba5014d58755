// Compile-only stand-in for the Gradle tooling API interface org.gradle.tooling.model.idea.IdeaModule, which the IDE's
// Gradle plug-in bundles (not served on Maven Central); the IDE hands in the real one while it imports a project.
package org.gradle.tooling.model.idea;

public interface IdeaModule {

  String getName();
}
