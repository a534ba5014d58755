/*
 * Sends one usage-event track message built from the current configuration, and logs any failure
 * without retrying.
 */
package com.talnolio.javarebel;

final class TrackEventTask implements Runnable {
  public void run() {
    try {
      StatsReporter.sender.send(StatsReporter.sender.serialize(new UsageEventMessage(AgentConfiguration.getCurrent())),
              MessageType.TRACK);
    } catch (Exception e) {
      StatsReporter.logger.error(e);
    }
  }
}
