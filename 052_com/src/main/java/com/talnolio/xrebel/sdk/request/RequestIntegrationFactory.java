package com.talnolio.xrebel.sdk.request;

/**
 * The one request integration of the agent.
 */
public class RequestIntegrationFactory {

  private static final RequestIntegration instance = new RequestIntegration();

  public static RequestIntegration getInstance() {
    return instance;
  }
}
