/*
 * IDENTIFY report named multicast; it adds the current local time to the optional griffinCoreUsed
 * field of its parent.
 */
package com.talnolio.javarebel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MulticastReport extends GriffinStatsReport {

  /**
   * SimpleDateFormat is not thread-safe, so populate is synchronized.
   */
  private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  public MulticastReport(License session) {
    super(session);
  }

  public String getName() {
    return "multicast";
  }

  protected synchronized void populate() {
    super.populate();
    put("multicast", dateFormat.format(new Date()));
  }

  public MessageType getCategory() {
    return MessageType.IDENTIFY;
  }
}
