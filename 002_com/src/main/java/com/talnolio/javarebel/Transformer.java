package com.talnolio.javarebel;

/**
 * Produces the ProxyManager for the given ProxyTarget2.
 */
public interface Transformer {
  public ProxyManager transform(ProxyTarget2 target);
}
