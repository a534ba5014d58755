/*
 * Sends the paired "configured" identify and track messages, but only for a sourced evaluation
 * license. Both messages are serialized before any send, and the identify message goes first. If
 * it fails, the track message is skipped and the failure is logged at trace level only.
 */
package com.talnolio.javarebel;

final class ConfiguredMessageTask implements Runnable {
  final boolean monitored;
  final String type;

  ConfiguredMessageTask(boolean monitored, String type) {
    this.monitored = monitored;
    this.type = type;
  }

  public void run() {
    final LicenseInfo lic = LicensingManager.getLicense();
    if (Messaging.isUnsourced(lic)) {
      return;
    }
    if (lic.getLicenseType() != org.zeroturnaround.javarebel.LicenseType.EVALUATION) {
      return;
    }
    String identify = Messaging.messageSender.serialize(new ConfiguredIdentifyMessage(lic, monitored));
    String track = Messaging.messageSender.serialize(new ConfiguredTrackMessage(lic, type, monitored));

    try {
      Messaging.messageSender.send(identify, MessageType.IDENTIFY);
      Messaging.messageSender.send(track, MessageType.TRACK);
    } catch (Exception e) {
      Messaging.LOG.trace("Failed to send configured message.", e);
    }
  }

}
