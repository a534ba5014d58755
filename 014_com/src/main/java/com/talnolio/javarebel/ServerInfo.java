/*
 * Holds the company and server version read from a successful connection check.
 */
package com.talnolio.javarebel;

public class ServerInfo {
  public final String company;
  public final String serverVersion;

  public ServerInfo(String company, String serverVersion) {
    this.company = company;
    this.serverVersion = serverVersion;
  }
}
