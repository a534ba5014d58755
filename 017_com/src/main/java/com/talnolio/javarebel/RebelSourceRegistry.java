/*
 * Collects the RebelSource objects of each runtime that has sources into one synchronized static
 * set. Initializing this class also adds a single SourceRefreshListener to the request
 * integration, and that listener walks the set in beforeRequest.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class RebelSourceRegistry {

  private static final Set sources =
    Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  static {
    RequestIntegrationFactory.getInstance().addRequestListener(new SourceRefreshListener());
  }

  static void registerSources(RebelSourceRuntime runtime) {
    final RebelSource[] s;
    if (runtime.hasSources()) {
      s = runtime.getSources();
      for (int i = 0; i < s.length; i++) {
        sources.add(s[i]);
      }
    }
  }

  static Set getSources() {
    return sources;
  }

}
