/*
 * Two integration kinds, each carrying a lowercase string value.
 */
package com.talnolio.javarebel;

public enum IntegrationKind {

  IDE("ide"),
  AGENT("agent");

  public final String value;

  IntegrationKind(String value) {
    this.value = value;
  }
}
