/*
 * Holds the host, port and uid of one license server, read either from a license object or from a
 * map with "server-host", "server-port" and "uid" keys.
 */
package com.talnolio.javarebel;

import java.util.Map;

public class LicenseServer {
  public final String host;
  public final int port;
  public final String uid;

  public LicenseServer(LicenseServer1License license) {
    this.host = license.getHost();
    this.port = license.getSeats2();
    this.uid  = license.getUid();
  }

  public LicenseServer(Map map) {
    this.host = (String) map.get("server-host");
    this.port = Integer.parseInt((String) map.get("server-port"));
    this.uid  = (String) map.get("uid");
  }
}
