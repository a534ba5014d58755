/*
 * Track message reusing all StatisticsTrackMessage properties under the "stats" event.
 */
package com.talnolio.javarebel;

public class StatsTrackMessage extends StatisticsTrackMessage {

  public StatsTrackMessage(LicenseInfo license) {
    super(license);
  }

  @Override
  public String getEvent() {
    return "stats";
  }

}
