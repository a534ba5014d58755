/*
 * Sets the given ClassChangeTracker's dirty flag on every class event, whatever the event type or
 * class, at priority 0.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class DirtyFlagListener implements ClassEventListener {

  private final ClassChangeTracker target;

  DirtyFlagListener(ClassChangeTracker target) {
    this.target = target;
  }

  public void onClassEvent(int eventType, Class cls) {
    target.dirty = true;
  }

  public int priority() {
    return 0;
  }

}
