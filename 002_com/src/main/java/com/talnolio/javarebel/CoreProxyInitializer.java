/*
 * Builds a ProxyManager for each target from a PreferencesProxyProvider2 and
 * IntegrationKind.AGENT.
 */
package com.talnolio.javarebel;

public class CoreProxyInitializer
  implements ChangeSetRegistry {

  public ProxyManager transform(ProxyDestination target) {
    PreferencesProxyProvider2 proxyProvider = new PreferencesProxyProvider2(target);
    return new ProxyManager(target, proxyProvider, IntegrationKind.AGENT);
  }

  public String toString() {
    return "ProxyInitializerImpl{CORE instance}";
  }
}
