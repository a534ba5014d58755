/*
 * Declares a single callback that accepts a mapping string.
 */
package org.zeroturnaround.javarebel.was;

public interface WasRebelServletConfig {

  void rebelSetMapping(String mapping);
}
