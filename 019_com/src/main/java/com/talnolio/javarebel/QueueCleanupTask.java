/*
 * Drains the queued GroupReference entries and disposes each one's group, stopping when poll
 * returns null.
 */
package com.talnolio.javarebel;

import java.util.TimerTask;

final class QueueCleanupTask extends TimerTask {
  @Override
  public void run() {
    GroupReference ref;
    while ((ref = (GroupReference) GroupReference.referenceQueue.poll()) != null) {
      ref.group.dispose();
    }
  }
}
