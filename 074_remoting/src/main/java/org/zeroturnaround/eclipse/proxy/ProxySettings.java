package org.zeroturnaround.eclipse.proxy;

/** One proxy that Eclipse names for a URL. */
public class ProxySettings {

  private final String schema;
  private final String host;
  private final int port;
  private final String username;
  private final String password;

  public ProxySettings(String schema, String host, int port, String username, String password) {
    this.schema = schema;
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
  }

  public String getSchema() {
    return schema;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
