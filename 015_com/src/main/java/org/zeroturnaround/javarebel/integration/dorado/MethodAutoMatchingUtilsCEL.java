/*
 * Clears a shared method cache each time the reloader runs its before-reload checks; the
 * constructor joins those checks by registering itself.
 */
package org.zeroturnaround.javarebel.integration.dorado;

import java.util.Map;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class MethodAutoMatchingUtilsCEL implements Runnable {
  private Map<?,?> methodCache;

  public MethodAutoMatchingUtilsCEL(Map<?,?> methodCache) {
    this.methodCache = methodCache;
    ReloaderFactory.getInstance().addBeforeReloadCheck(this);
  }

  @Override
  public void run() {
    LoggerFactory.getLogger("Dorado").info("Clearing MethodAutoMatchingUtils method cache");
    // Every entry is dropped, not only those for changed classes.
    this.methodCache.clear();
  }
}
