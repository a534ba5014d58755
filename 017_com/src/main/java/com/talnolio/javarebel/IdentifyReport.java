/*
 * IDENTIFY report that holds only the current local time under retry and, when one was given, a
 * newEmail.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IdentifyReport extends AbstractUserReport {

  private String email;

  public IdentifyReport(License session) {
    super(session);
  }

  /**
   * A null email leaves newEmail out.
   */
  public IdentifyReport(License session, String email) {
    this(session);
    this.email = email;
  }

  public String getName() {
    return "identify";
  }

  protected void populate() {
    put("retry", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
    if (email != null) {
      put("newEmail", email);
    }
  }

  public MessageType getCategory() {
    return MessageType.IDENTIFY;
  }
}
