/*
 * Runs ObjectStreamClass.lookup for each reloaded class inside the monitor keyed by
 * ObjectStreamCacheHandler.objectStreamCacheKey, and the finally block exits the monitor on every
 * path.
 */
package com.talnolio.javarebel;

import java.io.ObjectStreamClass;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Reload listener that looks the reloaded class up in ObjectStreamClass
 * while the cache monitor is active.
 */
final class ObjectStreamCacheListener implements ClassEventListener {

  public void onClassEvent(int i, Class<?> cls) {
    MonitorUtil.enter(ObjectStreamCacheHandler.objectStreamCacheKey);
    try {
      ObjectStreamClass.lookup(cls);
    } catch (Throwable t) {
      // Any throwable is logged and the listener removes itself, so later reload events no longer
      // trigger the lookup.
      ObjectStreamCacheHandler.logger.error(null, t);
      ReloaderFactory.getInstance().removeClassReloadListener(this);
      return;
    } finally {
      MonitorUtil.exit(ObjectStreamCacheHandler.objectStreamCacheKey);
    }
  }

  public int priority() {
    return 999900;
  }

}
