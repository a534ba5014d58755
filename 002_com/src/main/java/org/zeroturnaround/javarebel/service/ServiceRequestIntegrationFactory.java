package org.zeroturnaround.javarebel.service;

/**
 * Gives the service request listener registry ({@link ServiceRequestIntegration}) of the agent: one
 * instance, shared by the patched service dispatchers that fire the events and the listeners.
 */
public final class ServiceRequestIntegrationFactory {

  private static final ServiceRequestIntegration INSTANCE = new ServiceRequestIntegrationImpl();

  private ServiceRequestIntegrationFactory() {
  }

  public static ServiceRequestIntegration getInstance() {
    return INSTANCE;
  }

}
