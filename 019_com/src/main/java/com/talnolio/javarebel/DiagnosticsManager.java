/*
 * Keeps a registry of diagnostics info providers and logs each addition. It looks providers up by
 * id, preferring one whose class was loaded by a given class loader. It also exposes the
 * Instrumentation held by InstrumentationHolder.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.InstrumentationHolder;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.DiagnosticsInfoManager;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class DiagnosticsManager implements DiagnosticsInfoManager {

  public static final String componentName = "XRebel";
  private static final Logger log = LoggerFactory.getLogger(componentName);

  /**
   * getDiagnosticsInfoProviders hands out this list itself, so callers see, and can change, the
   * live registry.
   */
  private final List<DiagnosticsInfoProvider> providers = new ArrayList<DiagnosticsInfoProvider>();

  public void addDiagnosticsInfoProvider(DiagnosticsInfoProvider provider) {
    providers.add(provider);
    log.info("Added provider " + provider.getId());
  }

  public void removeDiagnosticsInfoProvider(DiagnosticsInfoProvider provider) {
    providers.remove(provider);
  }

  public List<DiagnosticsInfoProvider> getDiagnosticsInfoProviders() {
    return providers;
  }

  /**
   * Returns the first provider whose id matches and whose class was loaded by cl. If no match has
   * that loader, it falls back to the last provider with a matching id. Returns null, after
   * logging the available ids, when no id matches.
   */
  public DiagnosticsInfoProvider getProvider(String id, ClassLoader cl) {
    List<String> ids = new ArrayList<String>();
    DiagnosticsInfoProvider matchId = null;
    for (DiagnosticsInfoProvider provider: providers) {
      if (provider.getId().equals(id)) {
        matchId = provider;
        if (matchId.getClass().getClassLoader() == cl) {
          return matchId;
        }
      }

      // ids is used only in the log message written when no provider matches.
      ids.add(provider.getId());
    }

    if (matchId == null) {
      log.info("Unable to find provider " + id + ". Available providers: " + ids);
    }

    return matchId;
  }

  public Instrumentation getInstrumentation() {
    return InstrumentationHolder.getInstrumentation();
  }
}
