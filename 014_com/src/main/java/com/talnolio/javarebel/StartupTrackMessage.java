/*
 * Track message reusing all StatisticsTrackMessage properties under the "startup" event.
 */
package com.talnolio.javarebel;

public class StartupTrackMessage extends StatisticsTrackMessage {

  public StartupTrackMessage(LicenseInfo license) {
    super(license);
  }

  @Override
  public String getEvent() {
    return "startup";
  }

}
