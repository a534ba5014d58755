/*
 * Queued task that reports one startup after a 20-second delay, sending a startup track event and
 * then an identify report carrying the incremented start count. A skipped session clears the
 * startup-reported flag so a later sendStartup can enqueue again, while a non-evaluation session
 * sends nothing and leaves the flag set.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.RebelMessaging.getLog;
import static com.talnolio.javarebel.RebelMessaging.getSender;
import static com.talnolio.javarebel.RebelMessaging.setStartupReported;
import static com.talnolio.javarebel.RebelMessaging.skipMessage;

final class StartupMessageTask implements Runnable {
  final long startCount;

  StartupMessageTask(long startCount) {
    this.startCount = startCount;
  }
  
  public void run() {
		try {
			// The sleep holds the single queue worker, so tasks enqueued behind this one wait too.
			Thread.sleep(1000 * 20);
		} catch (InterruptedException e) {
			// do nothing
		}
		final RebelSession session = RebelSessions.getLicense2();
		if (skipMessage(session)) {
			setStartupReported(false);
			return;
		}
		if (!session.isEvaluation()) {
			return; // we only send this for evaluation type stats
		}
    // A stored count of 4 reports 5 and stores "5"; the store is updated only after both sends
    // succeed, so a failed attempt leaves it unchanged.
    long nextStartupCount = startCount + 1;
    String startup = getSender().format(new StartupEvent(session));
    String stats = getSender().format(new StartupCountReport(session, nextStartupCount));
    try {
      getSender().send(startup, MessageType.TRACK);
      getSender().send(stats, MessageType.IDENTIFY);
      PreferencesStore.putString("last-startup-count", String.valueOf(nextStartupCount));
    } catch (Exception e) {
      getLog().trace("Failed to send startup message.", e);
      getLog().trace("Contents: "+stats);
    }
  }
}
