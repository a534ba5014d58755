package com.talnolio.javarebel;

/**
 * A wait node: {@link #signal} releases a thread blocked in
 * {@link #await} or {@link #awaitTimed} on the same node.
 */
public class WaitNode {
  /**
   * True means still waiting. It becomes false once signalled or once the wait gives up on timeout
   * or interrupt.
   */
  boolean signalled = true;
  WaitNode next = null;

  /**
   * Captures the constructing thread, so the node must be created on the thread that waits.
   */
  final Thread thread = Thread.currentThread();

  /**
   * notify any waiting thread
   * @param waitQueue handler to pass the signalled node to
   * @return true if the node was still waiting to be signalled
   */
  public synchronized boolean signal(WaitHandler waitQueue) {
    // Only the first signal notifies and hands the node to park. Later calls, or calls after a
    // timeout, return false.
    final boolean signalled = this.signalled;
    if (signalled) {
      this.signalled = false;
      notify();
      waitQueue.park(this);
    }
    return signalled;
  }

  /**
   * @param waitQueue to be put into
   * @param nanosTimeout timeout to wait
   * @return false if the timeout elapsed before a signal arrived
   * @throws InterruptedException when interrupted
   */
  public synchronized boolean awaitTimed(WaitHandler waitQueue, long nanosTimeout) throws InterruptedException {
    if (waitQueue.tryPark(this)) return true;
    // Already signalled, so return true without blocking.
    if (!signalled) return true;

    // A zero or negative timeout gives up at once, so a later signal returns false.
    if (nanosTimeout <= 0) {
      signalled = false;
      return false;
    }

    long deadline = System.nanoTime() + nanosTimeout;
    try {
      for (;;) {
        java.util.concurrent.TimeUnit.NANOSECONDS.timedWait(this, nanosTimeout);
        if (!signalled) return true;
        // Remaining time is recomputed from the fixed deadline, so early wakeups do not extend the
        // total wait.
        if ((nanosTimeout = deadline - System.nanoTime()) <= 0L) {
          signalled = false;
          return false;
        }
      }
    } catch (InterruptedException ex) {
      // Interrupted before a signal: give up and throw. Interrupted after one: report success and
      // restore the interrupt flag.
      if (signalled) {
        signalled = false;
        throw ex;
      } else {
        Thread.currentThread().interrupt();  // propagate
        return true;
      }
    }
  }

  /**
   * Waits until the node is signalled.
   *
   * @throws InterruptedException when interrupted before being signalled
   */
  public synchronized void await(WaitHandler waitQueue) throws InterruptedException {
    if (waitQueue.tryPark(this)) return;

    try {
      while (signalled) wait();
    } catch (InterruptedException ex) {
      if (signalled) {
        signalled = false;
        throw ex;
      } else {
        Thread.currentThread().interrupt(); // propagate
      }
    }
  }
}
