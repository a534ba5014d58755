/*
 * Identifies itself by an id and builds diagnostics info from string arguments.
 */
package org.zeroturnaround.javarebel;

public interface DiagnosticsInfoProvider {

	public String getId();
	public DiagnosticsInfo getDiagnosticsInfo(String[] args);
	
}
