package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Application events for the Command Center. No Command Center client is part of the agent, so
 * the events go to the agent log.
 */
public class CommandCenterEvents {

  public static void sendApplicationStart(Application app) {
    send("started", app);
  }

  public static void sendApplicationUpdate(Application app) {
    send("updated", app);
  }

  /**
   * Marks a pause in the event stream, sent when the server deployer changes.
   */
  public static void addPause() {
    LoggerFactory.getInstance().log("Command Center event: pause");
  }

  private static void send(String event, Application app) {
    LoggerFactory.getInstance().log("Command Center event: application '" + app.getId() + "' " + event + " (version "
        + app.getActiveVersion() + ", deployed " + app.isDeployed() + ", reload pending " + app.isReloadPending() + ")");
  }
}
