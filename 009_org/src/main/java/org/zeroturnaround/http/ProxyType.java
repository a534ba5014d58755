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
   * The stats key that tells whether this proxy type is in use, e.g. "proxy.ide-proxy.in-use".
   */
  public String getInUseKey() {
    return "proxy." + metricsName + ".in-use";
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
