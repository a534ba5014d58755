/*
 * Declares one operation, send, which takes a map of dirty entities.
 */
package org.zeroturnaround.javarebel.spring;

import java.util.Map;

public interface ShipmentStrategy {
	
	public void send(Map dirtyEntityMap);
	
}
