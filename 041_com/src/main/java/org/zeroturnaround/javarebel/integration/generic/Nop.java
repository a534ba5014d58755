package org.zeroturnaround.javarebel.integration.generic;

/**
 * Marker type of the extra constructor that NopConstructorCBP adds to a class; ProxyUtil calls
 * that constructor with null.
 */
public final class Nop {
  private Nop() {
  }
}
