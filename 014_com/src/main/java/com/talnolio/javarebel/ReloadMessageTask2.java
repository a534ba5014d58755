/*
 * Sends a ReloadIdentifyMessage and then a ReloadTrackMessage for the current license. Unsourced
 * and non-evaluation licenses are skipped. If the identify send fails, the track send is skipped
 * and the failure is logged at trace level only.
 */
package com.talnolio.javarebel;

final class ReloadMessageTask2 implements Runnable {
  public void run() {
    final LicenseInfo lic = LicensingManager.getLicense();
    if (Messaging.isUnsourced(lic)) {
      return;
    }
    if (lic.getLicenseType() != org.zeroturnaround.javarebel.LicenseType.EVALUATION) {
      return;
    }
    String identify = Messaging.messageSender.serialize(new ReloadIdentifyMessage(lic));
    String track = Messaging.messageSender.serialize(new ReloadTrackMessage(lic));

    try {
      Messaging.messageSender.send(identify, MessageType.IDENTIFY);
      Messaging.messageSender.send(track, MessageType.TRACK);
    } catch (Exception e) {
      Messaging.LOG.trace("Failed to send reload message.", e);
    }
  }

}
