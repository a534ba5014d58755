package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Removes reloaded classes from the modifier cache.
 */
final class ModifierCacheListener implements ClassEventListener {

  /**
   * Evicts on every event type, so the next getModifiers call recomputes.
   */
  public void onClassEvent(int eventType, Class klass) {
    ClassUtils.modifierCache.remove(klass);
  }

  public int priority() {
    return Integer.MAX_VALUE;
  }
}
