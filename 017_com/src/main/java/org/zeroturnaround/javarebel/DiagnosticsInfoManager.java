/*
 * Registry of diagnostics providers that can be added, removed, listed or looked up by id and
 * class loader, and that also exposes the JVM Instrumentation instance.
 */
package org.zeroturnaround.javarebel;

import java.lang.instrument.Instrumentation;
import java.util.List;

/**
 * Service interface to be accessed via {@link DiagnosticsInfoManagerFactory#getInstance()}.
 *
 */
public interface DiagnosticsInfoManager {
	void addDiagnosticsInfoProvider(DiagnosticsInfoProvider p);
	void removeDiagnosticsInfoProvider(DiagnosticsInfoProvider p);
	List getDiagnosticsInfoProviders();
	DiagnosticsInfoProvider getProvider(String id, ClassLoader cl);
	Instrumentation getInstrumentation();
}
