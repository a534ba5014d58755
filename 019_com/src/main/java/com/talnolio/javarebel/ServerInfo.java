package com.talnolio.javarebel;

/**
 * Minimal information about JRebel license server.
 */
public class ServerInfo {
  public final String company;
  public final String serverVersion;

  /**
   * Either field is null when the server omits that key.
   */
  public ServerInfo(String company, String serverVersion) {
    this.company = company;
    this.serverVersion = serverVersion;
  }
}
