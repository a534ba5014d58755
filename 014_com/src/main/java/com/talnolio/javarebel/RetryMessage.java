/*
 * An ActivateMessage sent under the "retry" event and otherwise unchanged.
 */
package com.talnolio.javarebel;

public class RetryMessage extends ActivateMessage {

  public RetryMessage(LicenseInfo lickey) {
    super(lickey);
  }

  @Override
  public String getEvent() {
    return "retry";
  }

}
