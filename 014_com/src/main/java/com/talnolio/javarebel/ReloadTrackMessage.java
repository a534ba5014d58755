/*
 * Track message reusing all StatisticsTrackMessage properties under the "reload" event.
 */
package com.talnolio.javarebel;

public class ReloadTrackMessage extends StatisticsTrackMessage {

  public ReloadTrackMessage(LicenseInfo license) {
    super(license);
  }

  @Override
  public String getEvent() {
    return "reload";
  }

}
