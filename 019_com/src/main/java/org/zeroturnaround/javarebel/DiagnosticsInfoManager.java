package org.zeroturnaround.javarebel;

import java.lang.instrument.Instrumentation;
import java.util.List;

/**
 * Registry of diagnostics providers. SQLDiagnosticsInfoProvider.init treats a null from
 * getProvider as not registered, so a lookup with no match must return null rather than throw.
 */
public interface DiagnosticsInfoManager {

  /**
   * Registers a provider for diagnostics information gathering.
   *
   * @param provider provider to register
   */
  public void addDiagnosticsInfoProvider(DiagnosticsInfoProvider provider);

  /**
   * Removes a provider from diagnostics information gathering.
   *
   * @param provider provider to remove
   */
  public void removeDiagnosticsInfoProvider(DiagnosticsInfoProvider provider);

  /**
   * Returns currently registered diagnostics information providers.
   *
   * @return list of registered providers
   */
  public List<DiagnosticsInfoProvider> getDiagnosticsInfoProviders();

  /**
   * Returns the registered diagnostics information provider by id and class loader.
   *
   * @return provider
   */
  public DiagnosticsInfoProvider getProvider(String id, ClassLoader classLoader);

  public Instrumentation getInstrumentation();

}
