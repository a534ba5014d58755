/*
 * Each class event runs ObjectStreamClass.lookup on the class while holding the monitor named by
 * ReflectionHelper3.getObjectStreamCacheName, entered and exited through MonitorUtil.
 */
package com.talnolio.javarebel;

import java.io.ObjectStreamClass;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

final class SerialClassCacheListener implements ClassEventListener {

  public void onClassEvent(int eventType, Class clazz) {
    MonitorUtil.enter(ReflectionHelper3.getObjectStreamCacheName());
    try {
      ObjectStreamClass.lookup(clazz);
    } catch (Throwable t) {
      ReflectionHelper3.getLogger().error(null, t);
      // Any Throwable is logged, and then this listener unregisters itself, so later class events
      // no longer reach it.
      ReloaderFactory.getInstance().removeClassReloadListener(this);
    } finally {
      MonitorUtil.exit(ReflectionHelper3.getObjectStreamCacheName());
    }
  }

  public int priority() {
    return 999900;
  }
}
