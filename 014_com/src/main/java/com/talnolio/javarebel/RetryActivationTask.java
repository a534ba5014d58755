/*
 * Sends retry messages for two detailed licenses, each getting one track message and one identify
 * message. When the emails differ, each identify message also carries the other license's email.
 * All four are serialized first and then sent as first identify, first track, second identify,
 * second track. A failure stops the remaining sends and is logged as an error.
 */
package com.talnolio.javarebel;

final class RetryActivationTask implements Runnable {

  final DetailedLicenseInfo first;
  final DetailedLicenseInfo second;

  RetryActivationTask(DetailedLicenseInfo first, DetailedLicenseInfo second) {
    this.first = first;
    this.second = second;
  }

  public void run() {
    String firstTrk = Messaging.messageSender.serialize(new RetryMessage(first));
    String secondTrk = Messaging.messageSender.serialize(new RetryMessage(second));

    String firstId, secondId;
    // first's email must be non-null; otherwise this throws NullPointerException before anything
    // is sent.
    if (first.getEmail().equals(second.getEmail())) {
      // Same email address
      firstId = Messaging.messageSender.serialize(new RetryIdentifyMessage(first));
      secondId = Messaging.messageSender.serialize(new RetryIdentifyMessage(second));
    } else {
      // FIRST -> SECOND
      firstId = Messaging.messageSender.serialize(new RetryIdentifyMessage(first, second.getEmail()));
      // SECOND -> FIRST
      secondId = Messaging.messageSender.serialize(new RetryIdentifyMessage(second, first.getEmail()));
    }

    try {
      Messaging.messageSender.send(firstId, MessageType.IDENTIFY);
      Messaging.messageSender.send(firstTrk, MessageType.TRACK);
      Messaging.messageSender.send(secondId, MessageType.IDENTIFY);
      Messaging.messageSender.send(secondTrk, MessageType.TRACK);
    } catch (Exception e) {
      Messaging.LOG.error("Failed to send retrty activation message.", e);
    }
  }

}
