/*
 * Reacts to every class event, whatever its type, by flagging its UsageStatistics owner so that
 * thread records one reload.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class StatsClassListener implements ClassEventListener {
  private final UsageStatistics owner;
  StatsClassListener(UsageStatistics owner) {
    this.owner = owner;
  }
  public void onClassEvent(int eventType, Class klass) {
    UsageStatistics.setReloadPending(owner, true);
  }
  public int priority() {
    return PRIORITY_DEFAULT;
  }
}
