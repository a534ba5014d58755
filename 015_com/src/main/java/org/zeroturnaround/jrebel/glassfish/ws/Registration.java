/*
 * Immutable pair that links a URL pattern string to an adapter object, both fixed when the object
 * is constructed.
 */
package org.zeroturnaround.jrebel.glassfish.ws;

public class Registration {
  public final String urlPattern;
  public final Object adapter; // com.sun.xml.ws.transport.http.servlet.ServletAdapter

  public Registration(String urlPattern, Object adapter) {
    this.urlPattern = urlPattern;
    this.adapter = adapter;
  }
}
