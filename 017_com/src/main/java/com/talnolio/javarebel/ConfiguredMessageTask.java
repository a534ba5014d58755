/*
 * Queued task that reports a configuration change for evaluation sessions only: it formats an
 * identify report and a track report from the current session, the resolver name and the new
 * setting, then sends identify before track. Skipped and non-evaluation sessions send nothing, and
 * a send failure is only traced, dropping any message not yet sent.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.RebelMessaging.getLog;
import static com.talnolio.javarebel.RebelMessaging.getSender;
import static com.talnolio.javarebel.RebelMessaging.skipMessage;

final class ConfiguredMessageTask implements Runnable {
  final boolean    newValue;

  final String resolver;

  ConfiguredMessageTask(boolean newValue, String resolver) {
    this.newValue = newValue;
    this.resolver = resolver;
  }

  public void run() {
      RebelSession session = RebelSessions.getLicense2();
      if (skipMessage(session)) {
        return;
      }
      if (!session.isEvaluation()) {
        return; // we only send this for evaluation type stats
      }

      String reloaded = getSender().format(new ConfiguredReport(session, newValue));
      String event = getSender().format(new ConfiguredTypeReport(session, resolver, newValue));
      try {
        getSender().send(reloaded, MessageType.IDENTIFY);
        getSender().send(event, MessageType.TRACK);
      } catch (Exception e) {
        getLog().trace("Failed to send configured message.", e);
      }
  }
}
