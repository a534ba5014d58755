package com.talnolio.jdi.event;

import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;

/**
 * Wrapper for {@link EventQueue}: hands out {@link JREventSet}s. A set whose events were all taken
 * by the wrappers (and that they resumed) is not handed out.
 */
public class JREventQueue extends JRMirror implements EventQueue {

  public JREventQueue(JRVirtualMachine vm, EventQueue underlying) {
    super(vm, underlying);
  }

  @Override
  protected EventQueue underlying() {
    return (EventQueue) super.underlying();
  }

  @Override
  public EventSet remove() throws InterruptedException {
    while (true) {
      JREventSet set = new JREventSet(jrVirtualMachine(), underlying().remove());
      if (!set.isEmpty()) {
        return set;
      }
    }
  }

  @Override
  public EventSet remove(long timeout) throws InterruptedException {
    long end = System.currentTimeMillis() + timeout;
    while (true) {
      // a timeout of 0 waits without limit, so the wait left is never allowed to reach 0
      long left = timeout == 0 ? 0 : Math.max(1, end - System.currentTimeMillis());
      EventSet underlyingSet = underlying().remove(left);
      if (underlyingSet == null) {
        return null;
      }
      JREventSet set = new JREventSet(jrVirtualMachine(), underlyingSet);
      if (!set.isEmpty()) {
        return set;
      }
      if (timeout != 0 && System.currentTimeMillis() >= end) {
        return null;
      }
    }
  }
}
