package com.google.inject;

/**
 * Added to InjectionPoint by InjectionPointCBP. jrRefresh looks up the constructor again and
 * returns true when it changed.
 */
public interface JrInjectionPoint {
  boolean jrRefresh();
}
