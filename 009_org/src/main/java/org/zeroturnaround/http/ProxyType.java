package org.zeroturnaround.http;

public enum ProxyType {

  NO_PROXY("no-proxy"),
  IDE_PROXY("ide-proxy"),
  SYSTEM_PROXY("system-proxy");

  private final String metricsName;

  private ProxyType(String metricsName) {
    this.metricsName = metricsName;
  }

  public String getMetricsName() {
    return metricsName;
  }

  /**
   * Returns <code>null</code> if not (correctly) specified.
   */
  public static ProxyType getProxyType(String name) {
    try {
      return name == null ? null : valueOf(name);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

}
