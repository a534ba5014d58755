/*
 * Resets a repository exporter lazily, on the request thread. The constructor registers this
 * object as a before-reload check, whose run() only raises needsReset, and as a weakly held
 * request listener. beforeRequest() then, at most once per check interval, resets the exporter
 * when it reports changes or when the flag is set. A class-loader destruction listener on the
 * exporter's loader removes both registrations.
 */
package org.zeroturnaround.javarebel.spring.data;

import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class RepositoryExporterResetter implements Runnable, ClassLoaderDestructionListener, RequestListener {

  private static final Logger log = LoggerFactory.getLogger("SpringData");

  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  private final JrRepositoryResetter exporter;
  private volatile boolean needsReset;
  /**
   * Starts at 0, so the first request always runs a check.
   */
  private volatile long lastCheck = 0l;
  /**
   * Kept in a field so that onDestroy can remove the same wrapper instance that was added.
   */
  private final RequestListener rl = WeakUtil.weak((RequestListener) this);

  public RepositoryExporterResetter(JrRepositoryResetter exporter) {
    this.exporter = exporter;
    ReloaderFactory.getInstance().addBeforeReloadCheck(this);
    RequestIntegrationFactory.getInstance().addRequestListener(rl);

    // stop listening once the exporter's class loader is destroyed
    ClassLoader cl = exporter.getClass().getClassLoader();
    IntegrationFactory.getInstance().addClassLoaderDestructionListener(cl, WeakUtil.weakCDL(this));
    
    log.info("started listening for HTTP requests and class file changes for handling {}", this.exporter);
  }

  @Override
  public boolean rawRequest(Object a, Object b, Object c) {
    return false;
  }

  @Override
  public void beforeRequest() {
    // Example: with an interval of 2000 ms and lastCheck at 10000, a request at 11500 skips the
    // check and a request at 12001 runs it.
    if (lastCheck + CHECK_INTERVAL < System.currentTimeMillis()) {
      log.info("checking repository for changes {}", exporter);
      if (exporter.repositoriesChanged() || needsReset) {
        exporter.reset();
        // Cleared only after reset() returns. If reset() throws, the flag stays set and lastCheck
        // is not updated, so the next request retries.
        needsReset = false;
        log.info("successfully reset {}", exporter);
      }
      // The timestamp is taken after the check, so a slow check pushes the next one back.
      lastCheck = System.currentTimeMillis();
    }
  }

  @Override
  public void requestFinally() {
  }

  @Override
  public void onDestroy(ClassLoader classLoader) {
    ReloaderFactory.getInstance().removeBeforeReloadCheck(this);
    RequestIntegrationFactory.getInstance().removeRequestListener(rl);
  }

  @Override
  public void run() {
    // called as a before-reload check; the reset happens on the next request
    needsReset = true;
  }

}
