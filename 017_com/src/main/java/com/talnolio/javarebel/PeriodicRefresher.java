/*
 * Daemon loop calling ReloadHooks.periodicRefresh once a minute; an interrupted sleep refreshes
 * early.
 */
package com.talnolio.javarebel;

class PeriodicRefresher implements Runnable {

  private PeriodicRefresher() {}

  public void run() {
    while (true) {
      try {
        Thread.sleep(60000);
      } catch (InterruptedException ignore) {
      }
      ReloadHooks.periodicRefresh();
    }
  }

  PeriodicRefresher(ConstructorMarker marker) {
    this();
  }

}
