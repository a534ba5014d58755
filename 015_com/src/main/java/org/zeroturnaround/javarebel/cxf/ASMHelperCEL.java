/*
 * On each class event, removes that class's key from a shared cache map while holding the lock of
 * the given class object, at core priority.
 */
package org.zeroturnaround.javarebel.cxf;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;

public class ASMHelperCEL implements ClassEventListener {

  private final Map<?, ?> cache;
  private final Class<?> toLockOn;

  public ASMHelperCEL(Map<?, ?> cache, Class<?> toLockOn) {
    this.cache = cache;
    this.toLockOn = toLockOn;
  }

  @Override
  public void onClassEvent(int eventType, Class<?> klass) throws Exception {
    synchronized (toLockOn) {
      cache.remove(klass);
    }
  }

  @Override
  public int priority() {
    return PRIORITY_CORE;
  }

}
