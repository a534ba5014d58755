/*
 * Lists pairings of integration kind and proxy destination and derives the property keys named for
 * each pairing.
 */
package com.talnolio.javarebel;

public enum ProxyTarget {

  AGENT_LICENSING(IntegrationKind.AGENT, ProxyDestination.LICENSING),
  IDE_LICENSING(IntegrationKind.IDE, ProxyDestination.LICENSING),
  AGENT_MIXPANEL(IntegrationKind.AGENT, ProxyDestination.MIXPANEL),
  IDE_MIXPANEL(IntegrationKind.IDE, ProxyDestination.MIXPANEL),
  AGENT_GENERIC(IntegrationKind.AGENT, ProxyDestination.GENERIC),
  IDE_GENERIC(IntegrationKind.IDE, ProxyDestination.GENERIC);

  private final IntegrationKind context;
  private final ProxyDestination destination;

  private ProxyTarget(IntegrationKind context, ProxyDestination destination) {
    this.context = context;
    this.destination = destination;
  }

  /**
   * Built from the value fields of the two parts, in the form proxy.<kind>-<destination>. The
   * password key appends .has-password to it.
   */
  public String getPropertyKey() {
    return "proxy." + context.value + "-" + destination.value;
  }

  public String getPasswordKey() {
    return getPropertyKey() + ".has-password";
  }

  /**
   * Linear search over the constants. Throws IllegalArgumentException for any pairing without a
   * constant, such as one with a null argument.
   */
  public static ProxyTarget find(IntegrationKind context, ProxyDestination destination) {
    for (ProxyTarget p : values()) {
      if (p.context == context && p.destination == destination) {
        return p;
      }
    }
    throw new IllegalArgumentException("Unknown context and destination combination");
  }

}
