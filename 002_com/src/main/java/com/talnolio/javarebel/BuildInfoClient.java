/*
 * Lets callers block while the IDE reports a build in progress. start launches a daemon thread
 * running BuildInfoPoller, which reports back through markPending and markFinished. All three
 * share one BuildStateTracker, whose monitor guards state changes and the wait/notifyAll handshake
 * between awaitBuild and markFinished.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class BuildInfoClient {

  static final Logger LOG = LoggerFactory.getLogger("BuildInfo");

  private static final String BUILD_INFO_PATH = "/build/info";

  final BuildStateTracker tracker = new BuildStateTracker();

  public void start(String ideURL) {
    try {
      Thread t = new Thread(new BuildInfoPoller(this, ideURL), "rebel-build-info");
      t.setContextClassLoader(ClassLoader.getSystemClassLoader());
      t.setDaemon(true);
      t.start();
    } catch (Exception e) {
      LOG.error("Failed to start build info client", e);
    }
  }

  /**
   * Returns at once unless the tracker reports BUILDING. Otherwise it waits on the tracker's
   * monitor until markFinished resets the count and calls notifyAll. An interrupt restores the
   * thread's interrupt flag and is rethrown as an unchecked exception.
   */
  public void awaitBuild() {
    if (BuildState.BUILDING.equals(tracker.state())) {
      synchronized (tracker) {
        while (BuildState.BUILDING.equals(tracker.state())) {
          try {
            tracker.wait();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
          }
        }
      }
    }
  }

  final void markPending() {
    synchronized (tracker) {
      tracker.recordPending();
    }
  }

  final void markFinished() {
    if (BuildState.BUILDING.equals(tracker.state())) {
      synchronized (tracker) {
        // The state is checked again under the lock because it may have changed after the unlocked
        // check. notifyAll wakes every waiter.
        if (BuildState.BUILDING.equals(tracker.state())) {
          tracker.clearPending();
          tracker.notifyAll();
        }
      }
    }
  }
}
