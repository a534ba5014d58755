package org.zeroturnaround.jrebel.jackson2.afterburner;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class AfterBurnerCEL implements ClassEventListener {

  /** weak set of reloaded classes that require to recreate generators */
  private Set<Class<?>> set = Collections.synchronizedSet(WeakUtil.<Class<?>> createWeakHashSet());

  public void onClassEvent(final int eventType, final Class<?> clazz) throws Exception {
    // event type 1 is a class reload
    if (eventType == EVENT_RELOADED) {
      set.add(clazz);
    }
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }

  public boolean shouldRecreateGeneratedClass(final Class<?> clazz) {
    // Removal makes the flag one-shot. The first query for a reloaded class returns true, and
    // later queries return false until that class reloads again.
    return set.remove(clazz);
  }
}
