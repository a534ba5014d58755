/*
 * Waits 20 seconds, then sends an identify and a track message built from the current agent
 * configuration. The send time is stored under "last-stat-message" only when both sends succeed,
 * and StatsReporter.sendStatsIfDue uses that time to allow one report per day.
 */
package com.talnolio.javarebel;

final class DelayedStatsTask implements Runnable {
  public void run() {
    try {
      Thread.sleep(20000);
    } catch (InterruptedException e1) {
    }

    String identifyMessage = StatsReporter.sender.serialize(new IdentifyMessage(AgentConfiguration.getCurrent()));
    String trackMessage = StatsReporter.sender.serialize(new StatsMessage(
        AgentConfiguration.getCurrent()));

    try {
      StatsReporter.sender.send(identifyMessage, MessageType.IDENTIFY);
      StatsReporter.sender.send(trackMessage, MessageType.TRACK);
      PreferencesStore.putString("last-stat-message", String.valueOf(System
          .currentTimeMillis()));
    } catch (Exception e) {
      StatsReporter.logger.trace("Failed to send stats message.", e);
      StatsReporter.logger.trace("Contents: " + trackMessage);
    }
  }
}
