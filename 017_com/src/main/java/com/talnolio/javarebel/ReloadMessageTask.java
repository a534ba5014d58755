/*
 * Queued task that, for non-skipped evaluation sessions, formats a reload identify report and a
 * reload track event from the current session and sends them in that order; a send failure is
 * traced and the remaining message is dropped.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.RebelMessaging.getLog;
import static com.talnolio.javarebel.RebelMessaging.getSender;
import static com.talnolio.javarebel.RebelMessaging.skipMessage;

final class ReloadMessageTask implements Runnable {
  public void run() {
    RebelSession session = RebelSessions.getLicense2();
    if (skipMessage(session))
      return;
    if (!session.isEvaluation())
      return; // we only send this for evaluation type stats
    String reloaded = getSender().format(new ReloadReport(session));
    String event = getSender().format(new ReloadEvent(session));
    try {
      getSender().send(reloaded, MessageType.IDENTIFY);
      getSender().send(event, MessageType.TRACK);
    } catch (Exception e) {
      getLog().trace("Failed to send reload message.", e);
    }
  }
}
