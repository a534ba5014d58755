package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ServerIntegration;
import org.zeroturnaround.javarebel.StartupIntegration;

/**
 * Implementation of the {@link ServerIntegration} SDK entry point, loaded by name by
 * ServerIntegrationFactory. The server running event goes to StartupIntegration; the server name
 * is kept for the application sources; the other events have no reader in the program and are
 * logged.
 */
public class SDKServerIntegrationImpl implements ServerIntegration {

  private static final Logger log = LoggerFactory.getLogger("ServerIntegration");

  private static volatile String serverName;

  static String getServerName() {
    return serverName;
  }

  public void setExclusiveDomainLockEnabled(boolean enabled) {
    log.info("Exclusive domain lock enabled: {}", enabled);
  }

  public void fireServerInit(String name, String version, boolean useDeplmap) {
    serverName = name;
    log.info("Server '{}' version '{}' is starting.", name, version);
  }

  public void fireServerRunning() {
    StartupIntegration.fireServerRunning();
  }

  public void registerHttpSocket(String address, int port) {
    log.info("HTTP socket {}:{} registered.", address, port);
  }
}
