/*
 * StatisticsReport named startup that sends every statistics field under TRACK.
 */
package com.talnolio.javarebel;

public class StartupEvent extends StatisticsReport {

  public StartupEvent(License session) {
    super(session);
  }

  public String getName() {
    return "startup";
  }
}
