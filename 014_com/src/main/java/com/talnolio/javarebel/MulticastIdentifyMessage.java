/*
 * Identify message for the "multicast" event whose only property is the current local time
 * formatted to the second.
 */
package com.talnolio.javarebel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MulticastIdentifyMessage extends BaseTrackingMessage  {
  private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  public MulticastIdentifyMessage(LicenseInfo license) {
    super(license);
  }

  @Override
  public String getEvent() {
    return "multicast";
  }

  /**
   * synchronized because the SimpleDateFormat instance field is not thread-safe and is shared
   * across calls on this message.
   */
  @Override protected synchronized void buildProperties() {
    putProperty("multicast", dateFormat.format(new Date()));
  }

  @Override
  public MessageType getType() {
    return MessageType.IDENTIFY;
  }

}
