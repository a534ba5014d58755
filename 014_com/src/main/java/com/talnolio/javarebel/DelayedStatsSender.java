/*
 * After a 20-second pause, it skips unsourced licenses. Otherwise it serializes an identify and a
 * track message for the current license and sends them in that order. It then records the send
 * time under "last-stat-message", which Messaging.sendStatsIfDue compares against one day.
 */
package com.talnolio.javarebel;

final class DelayedStatsSender implements Runnable {

  public void run() {
    try {
      Thread.sleep(20000);
    } catch (InterruptedException e) {
    }
    
    if (Messaging.isUnsourced(LicensingManager.getLicense())) return;
    
    String identify = Messaging.messageSender.serialize(new StatsIdentifyMessage(LicensingManager.getLicense()));
    String statistics = Messaging.messageSender.serialize(new StatsTrackMessage(LicensingManager.getLicense()));
    
    try {
      Messaging.messageSender.send(identify, MessageType.IDENTIFY);
      Messaging.messageSender.send(statistics, MessageType.TRACK);
      // Reached only when both sends succeed, so a failure leaves stats still due.
      PreferencesStore.putString("last-stat-message", String.valueOf(System.currentTimeMillis()));
    } catch (Exception e) {
      Messaging.LOG.trace("Failed to send stats message.", e);
      Messaging.LOG.trace("Contents: " + statistics);
    }
  }
}
