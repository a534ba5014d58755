package com.talnolio.javarebel;

/**
 * Where a proxied connection goes. The value names the destination in preference keys, e.g.
 * "proxy.agent-licensing" and "http.licensing.proxyHost"; getName gives the URL that the proxy is
 * resolved for.
 */
public enum ProxyDestination {

  LICENSING("licensing", "licensing") {
    @Override
    public String getName() {
      return ConfigProperties.getString("rebel.license.url");
    }
  },
  MIXPANEL("mixpanel", "Mixpanel") {
    @Override
    public String getName() {
      // The default is used when the property is unset.
      return ConfigProperties.getString("rebel.mixpanel.url", "https://api.segment.io/v1/");
    }
  },
  GENERIC("generic", "generic") {
    @Override
    public String getName() {
      return "https://update.example/";
    }
  };

  public final String value;
  public final String displayName;

  ProxyDestination(String value, String displayName) {
    this.value = value;
    this.displayName = displayName;
  }

  public abstract String getName();
}
