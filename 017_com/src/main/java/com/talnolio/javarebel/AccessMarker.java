package com.talnolio.javarebel;

/**
 * Marker argument type for package-visible constructors.
 */
class AccessMarker {
  /**
   * Only gives package code a distinct constructor signature to call.
   */
  AccessMarker() {
    super();
  }
}
