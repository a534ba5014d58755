/*
 * Queued task that reports a retried activation between two licence data sets, sending an identify
 * and then a track message for the first and then for the second. When both emails match, each
 * identify report is built from its own data only; otherwise each also carries the other's email,
 * linking the two identities. A failure stops the remaining sends and is logged as an error.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.RebelMessaging.getLog;
import static com.talnolio.javarebel.RebelMessaging.getSender;

final class RetryActivationTask implements Runnable {

  final LicenseData2 ds1;

  final LicenseData2 ds2;

  RetryActivationTask(LicenseData2 ds1, LicenseData2 ds2) {
    this.ds1 = ds1;
    this.ds2 = ds2;
  }

  public void run() {
    String retryFirst = getSender().format(new RetryReport(ds1));
    String retrySecond = getSender().format(new RetryReport(ds2));
    String identifyFirst;
    String identifySecond;
    if (ds1.getEmail().equals(ds2.getEmail())) {
      identifyFirst = getSender().format(new IdentifyReport(ds1));
      identifySecond = getSender().format(new IdentifyReport(ds2));
    } else {
      identifyFirst = getSender().format(new IdentifyReport(ds1, ds2.getEmail()));
      identifySecond = getSender().format(new IdentifyReport(ds2, ds1.getEmail()));
    }
    try {
      getSender().send(identifyFirst, MessageType.IDENTIFY);
      getSender().send(retryFirst, MessageType.TRACK);
      getSender().send(identifySecond, MessageType.IDENTIFY);
      getSender().send(retrySecond, MessageType.TRACK);
    } catch (Exception e) {
      getLog().error("Failed to send retrty activation message.", e);
    }
  }
}
