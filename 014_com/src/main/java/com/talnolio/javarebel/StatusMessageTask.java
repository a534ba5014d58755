/*
 * Sends a multicast track message and then an identify message, with no license filtering. The
 * license is fetched separately for each message, and any failure is logged as an error.
 */
package com.talnolio.javarebel;

final class StatusMessageTask implements Runnable {
  public void run() {
    try {
      Messaging.messageSender.send(Messaging.messageSender.serialize(new MulticastTrackMessage(LicensingManager.getLicense())), MessageType.TRACK);
      Messaging.messageSender.send(Messaging.messageSender.serialize(new MulticastIdentifyMessage(LicensingManager.getLicense())), MessageType.IDENTIFY);
    } catch (Exception e) {
      Messaging.LOG.error(e);
    }
  }
}
