package org.zeroturnaround.http;

/**
 * An HTTP proxy: host, port and the optional credentials. Equal settings are equal values, so
 * the same proxy found by several providers counts once.
 */
public class ProxySettings {

  public final String proxyHost;
  public final int proxyPort;
  public final String proxyUser;
  public final String proxyPassword;

  public ProxySettings(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
  }

  public ProxySettings(String proxyHost, int proxyPort, String proxyUser, char[] proxyPassword) {
    this(proxyHost, proxyPort, proxyUser, proxyPassword == null ? null : new String(proxyPassword));
  }

  /**
   * True when a user name is given, so credentials must be sent to the proxy.
   */
  public boolean needsAuthentication() {
    return proxyUser != null && proxyUser.length() > 0;
  }

  /**
   * True when host names this proxy (same host name, ignoring case, and same port).
   */
  public boolean matches(org.apache.http.HttpHost host) {
    return host != null && proxyHost != null && proxyHost.equalsIgnoreCase(host.getHostName()) && proxyPort == host.getPort();
  }

  /**
   * The credentials to answer the proxy's challenge with, or null when none are set.
   */
  public java.net.PasswordAuthentication getAuthentication() {
    if (!needsAuthentication()) {
      return null;
    }
    return new java.net.PasswordAuthentication(proxyUser, proxyPassword == null ? new char[0] : proxyPassword.toCharArray());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ProxySettings)) {
      return false;
    }
    ProxySettings other = (ProxySettings) o;
    return proxyPort == other.proxyPort
        && java.util.Objects.equals(proxyHost, other.proxyHost)
        && java.util.Objects.equals(proxyUser, other.proxyUser)
        && java.util.Objects.equals(proxyPassword, other.proxyPassword);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(proxyHost, proxyPort, proxyUser, proxyPassword);
  }

  /**
   * Leaves the password out, so it never reaches a log.
   */
  @Override
  public String toString() {
    return "ProxySettings[" + proxyHost + ":" + proxyPort + (proxyUser != null ? ", user=" + proxyUser : "") + "]";
  }
}
