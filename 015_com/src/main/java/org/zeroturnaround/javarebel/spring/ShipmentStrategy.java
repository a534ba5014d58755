/*
 * Declares one method that sends a map of reloaded classes keyed by string.
 */
package org.zeroturnaround.javarebel.spring;

import java.util.Map;

public interface ShipmentStrategy {
  public void send(Map<String, Integer> reloadedClasses);
}
