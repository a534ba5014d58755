package com.talnolio.jdi.util;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.EventSet;
import com.talnolio.jdi.event.JREventSet;

/**
 * Decides how an event set is resumed: a set whose events the wrappers took all is resumed by
 * them at once, and the IDE's resume of it is then ignored; any other set is resumed when the IDE
 * resumes it.
 */
public class JRSuspendStrategy {

  private final JREventSet eventSet;
  private final EventSet underlying;
  private boolean resumedByWrappers;

  public JRSuspendStrategy(JREventSet eventSet, EventSet underlying) {
    this.eventSet = eventSet;
    this.underlying = underlying;
  }

  public ThreadReference getEventThread() {
    return eventSet.getEventThread();
  }

  public synchronized void resumeTaken() {
    if (!resumedByWrappers) {
      resumedByWrappers = true;
      onResumed();
      underlying.resume();
    }
  }

  /**
   * Leaves a set whose events the wrappers took all suspended; the IDE's resume of it is ignored.
   */
  public synchronized void keepSuspended() {
    resumedByWrappers = true;
  }

  public synchronized void onResume() {
    if (resumedByWrappers) {
      return;
    }
    onResumed();
    underlying.resume();
  }

  private void onResumed() {
    eventSet.jrVirtualMachine().threadStateChanged();
    eventSet.jrVirtualMachine().getDebuggerIntegration().setEventThread(null);
  }
}
