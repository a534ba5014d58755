// Compile-only stand-in for the IntelliJ platform interface com.intellij.execution.services.ServiceEventListener
// (newer than openapi 7.0.3); the IDE provides the real one and refreshes its Services view on each event.
package com.intellij.execution.services;

import com.intellij.util.messages.Topic;

public interface ServiceEventListener {

  Topic<ServiceEventListener> TOPIC = Topic.create("services topic", ServiceEventListener.class);

  void handle(ServiceEvent event);

  /** A change of the services that one contributor shows. */
  final class ServiceEvent {
    public final Class<?> contributorClass;

    private ServiceEvent(Class<?> contributorClass) {
      this.contributorClass = contributorClass;
    }

    /** Asks the view to rebuild everything that the given contributor shows. */
    public static ServiceEvent createResetEvent(Class<?> contributorClass) {
      return new ServiceEvent(contributorClass);
    }
  }
}
