/*
 * Condition built on an OwnableLock plus this object's monitor. An awaiting thread gives up every
 * hold it has on the lock while holding the monitor, waits or parks on the monitor, and then takes
 * back the same number of holds in finally, even on interrupt. Signalling needs the lock held and
 * notifies the monitor.
 */
package com.talnolio.javarebel;

import java.io.Serializable;

class MonitorCondition implements Condition, Serializable {
  protected final OwnableLock lock;
  MonitorCondition(OwnableLock lock) {
    this.lock = lock;
  }

  public void await() throws InterruptedException {
    final int hold = lock.getHoldCount();
    if (hold == 0) throw new IllegalMonitorStateException();
    if (Thread.interrupted()) throw new InterruptedException();
    try {
      synchronized (this) {
        // The holds are released inside synchronized(this), and a signaller must also sync on
        // this, so no signal can arrive before this thread waits.
        for (int i = hold; i > 0; i--) lock.release();
        try {
          wait();
        } catch (InterruptedException e) {
          // Passes on a notification this interrupted thread may have taken, so another waiter
          // still wakes.
          notify();
          throw e;
        }
      }
    } finally {
      for (int i = hold; i > 0; i--) lock.reacquire();
    }
  }

  public boolean awaitNanos(long nanosTimeout, WaitStrategy clock) throws InterruptedException {
    final int hold = lock.getHoldCount();
    if (hold == 0) throw new IllegalMonitorStateException();
    if (Thread.interrupted()) throw new InterruptedException();
    nanosTimeout = clock.toNanos(nanosTimeout);
    boolean signalled = false;
    try {
      synchronized (this) {
        for (int i = hold; i > 0; i--) lock.release();
        try {
          if (nanosTimeout > 0) {
            final long start = Time.now();
            WaitStrategy.DEFAULT.park(this, nanosTimeout);
            // Waking before the timeout counts as signalled: with a timeout of 1000 and a wake-up
            // after 400, the result is true.
            signalled = (Time.now() - start) < nanosTimeout;
          }
        } catch (InterruptedException e) {
          notify();
          throw e;
        }
      }
    } finally {
      for (int i = hold; i > 0; i--) lock.reacquire();
    }
    return signalled;
  }

  public synchronized void signal() {
    if (!lock.isHeldByCurrentThread()) {
      throw new IllegalMonitorStateException();
    }
    notify();
  }

  public synchronized void signalAll() {
    if (!lock.isHeldByCurrentThread()) {
      throw new IllegalMonitorStateException();
    }
    notifyAll();
  }
}
