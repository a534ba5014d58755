// Compile-only stand-in for the IntelliJ platform interface com.intellij.compiler.server.BuildManagerListener (newer
// than openapi 7.0.3); the IDE provides the real one and publishes it on its message bus around each build.
package com.intellij.compiler.server;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import java.util.UUID;

public interface BuildManagerListener {

  Topic<BuildManagerListener> TOPIC = Topic.create("Build Manager", BuildManagerListener.class);

  default void buildFinished(Project project, UUID sessionId, boolean isAutomake) {
  }
}
