// Compile-only stand-in for the IntelliJ platform interface com.intellij.ide.AppLifecycleListener (newer than
// openapi 7.0.3); the IDE provides the real one and publishes it on its message bus while the application starts.
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface AppLifecycleListener {

  Topic<AppLifecycleListener> TOPIC = Topic.create("Application lifecycle notifications", AppLifecycleListener.class);

  void appStarting(Project projectFromCommandLine);

  /** Does nothing on every event; subclasses override the ones they need. */
  abstract class Adapter implements AppLifecycleListener {
    @Override
    public void appStarting(Project projectFromCommandLine) {
    }
  }
}
