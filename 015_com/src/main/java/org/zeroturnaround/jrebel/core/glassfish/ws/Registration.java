/*
 * Holds a URL pattern and an adapter object in two final public fields.
 */
package org.zeroturnaround.jrebel.core.glassfish.ws;

public class Registration {

  public final String urlPattern;
  public final Object adapter;

  public Registration(String pattern, Object adapter) {
    this.urlPattern = pattern;
    this.adapter = adapter;
  }

}
