/*
 * Servlet config contract: set the mapping, read init parameters, and get the wrapper object.
 */
package org.zeroturnaround.javarebel.was;

import java.util.Map;

public interface WasRebelServletConfig {
	
	void rebelSetMapping(String newMapping);
	Map<String, String> getInitParams();
	Object jrGetServletWrapper();
}
