/*
 * Queued task that, after a 20-second pause, sends the daily statistics for any non-skipped
 * session, evaluation or not. It sends identify then track, and records the current time as the
 * last-sent stamp only on success, so after a failure the facade's due check finds it due again.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.RebelMessaging.getLog;
import static com.talnolio.javarebel.RebelMessaging.getSender;
import static com.talnolio.javarebel.RebelMessaging.skipMessage;

final class StatsMessageTask implements Runnable {
  public void run() {
    try {
      Thread.sleep(1000 * 20);
    } catch (InterruptedException e) {
      // do nothing
    }
    if (skipMessage(RebelSessions.getLicense2())) {
      return;
    }
    // The current session is fetched again for each report rather than once for both.
    String ident = getSender().format(new StatsStartedReport(RebelSessions.getLicense2()));
    String stats = getSender().format(new StatsReport(RebelSessions.getLicense2()));
    try {
      getSender().send(ident, MessageType.IDENTIFY);
      getSender().send(stats, MessageType.TRACK);
      PreferencesStore.putString("last-stat-message", String.valueOf(System.currentTimeMillis()));
    } catch (Exception e) {
      getLog().trace("Failed to send stats message.", e);
      getLog().trace("Contents: " + stats);
    }
  }
}
