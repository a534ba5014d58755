/*
 * Empties a map it was given whenever the reloader reports a class event. The listener registers
 * itself in the constructor, wrapped by WeakUtil.weak.
 */
package org.zeroturnaround.javarebel.integration.dorado;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class MethodAutoMatchingUtilsCEL implements ClassEventListener {

  // Holds method cache
  private Map methodCache;

  public MethodAutoMatchingUtilsCEL(Map methodCache) {
    // The map is kept by reference, so clearing it empties the caller's cache itself.
    this.methodCache = methodCache;

    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));
  }

  /**
   * The whole cache is cleared whatever the flag or class, and each event logs one info line.
   */
  public void onClassEvent(int flag, Class eventClass) throws Exception {
    LoggerFactory.getLogger("Dorado").info("Clearing MethodAutoMatchingUtils method cache");
    methodCache.clear(); // Method cache in MethodAutoMatchingUtils
  }

  public int priority() {
    return PRIORITY_CORE;
  }
}
