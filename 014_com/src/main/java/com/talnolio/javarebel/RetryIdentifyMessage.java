/*
 * Identify message for the "identify" event carrying a "retry" timestamp and, when one is given, a
 * new email; a fresh formatter is built on each call, so none is shared.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RetryIdentifyMessage extends BaseTrackingMessage{

  private String newEmail;

  public RetryIdentifyMessage(LicenseInfo license) {
    super(license);
  }

  public RetryIdentifyMessage(LicenseInfo license, String newEmail) {
    this(license);
    this.newEmail = newEmail;
  }

  @Override
  public String getEvent() {
    return "identify";
  }

  @Override protected void buildProperties() {
    putProperty("retry", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
    // Omitted for the one-argument constructor, which leaves newEmail null.
    if (newEmail != null) {
      putProperty("newEmail", newEmail);
    }
  }

  @Override
  public MessageType getType() {
    return MessageType.IDENTIFY;
  }
}
