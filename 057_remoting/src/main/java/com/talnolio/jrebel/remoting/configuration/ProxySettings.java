package com.talnolio.jrebel.remoting.configuration;

/**
 * The proxy that remoting requests go through: the scheme ("http" or "https"), host and port, and
 * the optional credentials. Used as a map key for the shared HTTP clients.
 */
public class ProxySettings {

  private final String schema;
  private final String host;
  private final int port;
  private final String user;
  private final String pass;

  public ProxySettings(String schema, String host, int port) {
    this(schema, host, port, null, null);
  }

  public ProxySettings(String schema, String host, int port, String user, String pass) {
    this.schema = schema;
    this.host = host;
    this.port = port;
    this.user = user;
    this.pass = pass;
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

  public String getUser() {
    return user;
  }

  public String getPass() {
    return pass;
  }

  public boolean requiresAuth() {
    return user != null && user.length() > 0;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ProxySettings)) return false;
    ProxySettings that = (ProxySettings) o;
    return port == that.port && eq(schema, that.schema) && eq(host, that.host) && eq(user, that.user) && eq(pass, that.pass);
  }

  public int hashCode() {
    int result = schema != null ? schema.hashCode() : 0;
    result = 31 * result + (host != null ? host.hashCode() : 0);
    result = 31 * result + port;
    result = 31 * result + (user != null ? user.hashCode() : 0);
    return result;
  }

  public String toString() {
    return schema + "://" + host + ":" + port;
  }

  private static boolean eq(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
