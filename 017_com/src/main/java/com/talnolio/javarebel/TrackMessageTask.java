/*
 * Queued task that sends a multicast user report as track and then a multicast report as identify,
 * both built from the current session, logging any failure as an error.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.RebelMessaging.getLog;
import static com.talnolio.javarebel.RebelMessaging.getSender;

final class TrackMessageTask implements Runnable {
  public void run() {
    try {
      getSender().send(getSender().format(new MulticastUserReport(RebelSessions.getLicense2())), MessageType.TRACK);
      getSender().send(getSender().format(new MulticastReport(RebelSessions.getLicense2())), MessageType.IDENTIFY);
    } catch (Exception e) {
      getLog().error(e);
    }
  }
}
