package com.talnolio.javarebel;

/**
 * Per-thread wait handle owned by the creating thread. signalled stays true until a release or a
 * failed wait clears it. Once it is cleared, waits return at once.
 */
public class ThreadMonitor {

  /**
   * Whether this monitor is still waiting to be released.
   */
  boolean signalled = true;

  /**
   * Link to the 'next' waiting ThreadMonitor
   */
  ThreadMonitor nextWaiter = null;

  /**
   * The thread that owns this ThreadMonitor.
   */
  final Thread owner = Thread.currentThread();

  /**
   * Return the thread that owns this ThreadMonitor.
   */
  public Thread getOwner() {
    return owner;
  }

  /**
   * Inform this thread to release the protected guard
   */
  public synchronized boolean release(Guard guard) {
    // Only the first successful release clears the flag and calls onRelease; later calls return
    // false.
    boolean hasContext = signalled;
    if (hasContext) {
      // Release guarded
      signalled = false;
      notify();
      guard.onRelease(this);
    }
    return hasContext;
  }

  /**
   * Await accessibility of guarded
   */
  public synchronized boolean awaitTimeout(Guard guard, long timeout) throws InterruptedException {

    if (guard.isAccessible(this) || !signalled) {
      // Guard reports accessible, or
      // already released - accessible
      return true;
    }

    // else, not yet released. Wait a while
    if (timeout <= 0) {
      // A non-positive timeout gives up at once and clears signalled, so a later release returns
      // false.
      signalled = false;
      return false;
    }

    // The remaining time is recomputed after each wakeup. For example, timeout 100 with an early
    // wakeup at 30 waits 70 more.
    final long deadline = Clock.now() + timeout;

    try {
      do {
        WaitSupport.DEFAULT.timedWait(this, timeout);
        if (!signalled) {
          return true;
        }
        timeout = deadline - Clock.now();
      } while (timeout > 0);
      signalled = false;
      return false;
    } catch (InterruptedException exception) {
      // Interrupted before release: cancel and rethrow. Interrupted after release: report success
      // and restore the interrupt flag.
      if (signalled) {
        signalled = false;
        throw exception;
      } else {
        Thread.currentThread().interrupt();
        return true;
      }
    }
  }

  /**
   * Await accessibility of guarded
   */
  public synchronized void await(Guard guard) throws InterruptedException {
    if (guard.isAccessible(this)) {
      // Guard is already accessible
      return;
    }
    // else, not yet released. Wait a while
    try {
      while (signalled) {
        wait();
      }
    } catch (InterruptedException exception) {
      if (signalled) {
        signalled = false;
        throw exception;
      } else {
        Thread.currentThread().interrupt(); 
      }
    }
  }

  /**
   * Await accessibility of guarded
   */
  public synchronized void awaitUninterruptibly(Guard guard) {
    if (guard.isAccessible(this)) {
      // Guard is already accessible
      return;
    }
    // Clears the flag now so wait() is not interrupted at once; the finally block restores it.
    boolean interrupted = Thread.interrupted();
    try {
      for (;;) {
        if (!signalled) {
          return;
        }
        try {
          wait();
        } catch (InterruptedException ex) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt(); // reassert
      }
    }
  }
  
}
