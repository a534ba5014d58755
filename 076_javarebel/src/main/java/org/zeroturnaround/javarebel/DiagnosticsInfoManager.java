/*
 * Declares a registry of diagnostics info providers that can be added, removed, listed, or looked
 * up by id and class loader, plus a per-request id that can be set, read and reset.
 */
package org.zeroturnaround.javarebel;

import java.util.List;

public interface DiagnosticsInfoManager {
	
	public void addDiagnosticsInfoProvider(DiagnosticsInfoProvider diagnosticsInfoProvider);
	public void removeDiagnosticsInfoProvider(DiagnosticsInfoProvider diagnosticsInfoProvider);
	
	public List getDiagnosticsInfoProviders();
	public DiagnosticsInfoProvider getProvider(String id, ClassLoader loader);
	
	public void newRequestId(Object request);
	public void resetRequestId();
	public Object getRequestId();
	
}
