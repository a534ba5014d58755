/*
 * Counts consecutive BUILDING reports and derives the build state from that count. Once the count
 * times 200 exceeds 7000, recordPending echoes a waiting message to the IDE, and only once.
 * clearPending resets the count and, if that message was shown, sends a matching finished message.
 * BuildInfoClient calls both under the tracker's monitor, which also guards the notified flag.
 */
package com.talnolio.javarebel;

import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;

class BuildStateTracker {

  private static final int MAX_WAIT_MS = 7_000;

  private static final String WAITING_MESSAGE = "Waiting for the IDE build to finish before enabling JRebel reloading.";

  private static final String FINISHED_MESSAGE = "Build finished, enabling JRebel reloading.";

  private final AtomicInteger pendingCount = new AtomicInteger(0);

  private boolean notified = false;

  public void recordPending() {
    if (BuildState.BUILDING.equals(state())) {
      BuildInfoClient.LOG.info("Build known to be in progress");
    }
    // The count is read before it is incremented, so the message appears on the 37th report: 36 ×
    // 200 = 7200 > 7000, while 35 × 200 = 7000 does not exceed it.
    if (!notified && (pendingCount.get() * 200) > MAX_WAIT_MS) {
      BuildInfoClient.LOG.infoEcho(WAITING_MESSAGE);
      IDENotifications ns = IDENotificationsFactory.getInstance();
      ns.notify(null, WAITING_MESSAGE, IDENotifications.IDENotificationLevel.INFO,
          IDENotifications.IDENotificationType.BUILD_INFO_CONSOLE_MESSAGE);
      notified = true;
    }

    pendingCount.incrementAndGet();
  }

  public void clearPending() {
    if (BuildState.BUILDING.equals(state())) {
      if (notified) {
        BuildInfoClient.LOG.infoEcho(FINISHED_MESSAGE);
        IDENotifications ns = IDENotificationsFactory.getInstance();
        ns.notify(null, FINISHED_MESSAGE, IDENotifications.IDENotificationLevel.INFO,
            IDENotifications.IDENotificationType.BUILD_INFO_CONSOLE_MESSAGE);
        notified = false;
      }
      BuildInfoClient.LOG.info("Build no longer known to be in progress");
    }

    pendingCount.set(0);
  }

  public BuildState state() {
    return pendingCount.get() > 0 ? BuildState.BUILDING : BuildState.UNKNOWN;
  }

}
