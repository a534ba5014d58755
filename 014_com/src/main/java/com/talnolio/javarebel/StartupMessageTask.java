/*
 * After a 20-second delay, sends a startup track message and then an identify message carrying the
 * incremented start count. This happens only for sourced evaluation licenses. The new count is
 * stored only once both sends succeed.
 */
package com.talnolio.javarebel;

final class StartupMessageTask implements Runnable {
  final long startCount;

  StartupMessageTask(final long startCount) {
    this.startCount = startCount;
  }

  public void run() {
    try {
      // An interrupt ends the delay early and the task goes on.
      Thread.sleep(20000L);
    } catch (InterruptedException e) {
    }
    final LicenseInfo lic = LicensingManager.getLicense();
    if (Messaging.isUnsourced(lic)) {
      // An unsourced license clears Messaging.startupSent. A non-evaluation license returns below
      // and leaves the flag as it is.
      Messaging.startupSent = false;
      return;
    }
    if (lic.getLicenseType() != org.zeroturnaround.javarebel.LicenseType.EVALUATION) {
      return;
    }
    // For example, startCount 4 gives count 5. It is sent in the identify message and stored as
    // "5" only after both sends succeed; a failed send leaves the stored key unchanged.
    final long count = startCount + 1L;

    String track = Messaging.messageSender.serialize(new StartupTrackMessage(lic));
    String identify = Messaging.messageSender.serialize(new StartupIdentifyMessage(lic, count));

    try {
      Messaging.messageSender.send(track, MessageType.TRACK);
      Messaging.messageSender.send(identify, MessageType.IDENTIFY);

      PreferencesStore.putString("last-startup-count", String.valueOf(count));
    } catch (Exception e) {
      Messaging.LOG.trace("Failed to send startup message.", e);
      Messaging.LOG.trace("Contents: " + identify);
    }
  }

}
