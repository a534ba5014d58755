package com.talnolio.javarebel;

public class CoreProxyInitializer
  implements Transformer {

  /**
   * Each call creates a new provider and manager for the target, of kind AGENT.
   */
  public ProxyManager transform(ProxyTarget2 target) {
    PreferencesProxyProvider proxyProvider = new PreferencesProxyProvider(target);
    return new ProxyManager(target, proxyProvider, IntegrationKind.AGENT);
  }

  public String toString() {
    return "ProxyInitializerImpl{CORE instance}";
  }
}
