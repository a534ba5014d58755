package com.talnolio.javarebel;

/**
 * Produces the ProxyManager for the given ProxyDestination.
 */
public interface ChangeSetRegistry {
  public ProxyManager transform(ProxyDestination target);
}
