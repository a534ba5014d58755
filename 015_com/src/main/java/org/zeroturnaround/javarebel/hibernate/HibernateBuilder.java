/*
 * Base for builders that hold integration settings and lazily create one watcher over the
 * monitored scanned directory and rebel source.
 */
package org.zeroturnaround.javarebel.hibernate;

import java.util.Map;

import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.watcher.Watcher;

public abstract class HibernateBuilder implements WatchableBuilder {

  protected final Map<?, ?> integration;

  public HibernateBuilder(Map<?, ?> integration) {
    this.integration = integration;
  }

  private Watcher watcher = null;

  public Watcher getWatcher() {
    // Built on the first call and cached for later calls.
    if (watcher == null) {
      watcher = WatcherUtil.makeWatcher(MonitoredResourceManager.getScannedDir(), MonitoredResourceManager.getScannedRebelSource());
    }
    return watcher;
  }
}
