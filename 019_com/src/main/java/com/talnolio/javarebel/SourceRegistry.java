/*
 * Holds a weakly held, synchronized set of registered sources. When the class is initialized it
 * installs a RequestCleanupListener, which flushes these sources on raw requests. delayRequests is
 * read once from the test-hacks flag and makes that listener pause 50 ms on each raw request.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class SourceRegistry {
  static final boolean delayRequests = FeatureFlags.isTestHacksEnabled();
  static final Set<RebelSource> rebelSources = Collections.synchronizedSet(WeakUtil.<RebelSource> createWeakHashSet());

  static {
    RequestIntegrationFactory.getInstance().addRequestListener(new RequestCleanupListener());
  }

  static void reset() {
  }

  public static void register(RebelSource source) {
    rebelSources.add(source);
  }

}
