/*
 * Defines a statistics report that keeps its superclass's behavior and always reports its name as
 * "reload".
 */
package com.talnolio.javarebel;

public class ReloadEvent extends StatisticsReport {

  public ReloadEvent(License session) {
    super(session);
  }

  public String getName() {
    return "reload";
  }
}
