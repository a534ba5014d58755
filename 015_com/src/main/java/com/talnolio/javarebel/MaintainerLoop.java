/*
 * Runs the multicast maintainer's maintain pass and then sleeps a minute, repeating until the
 * sleep is interrupted. The interrupt flag is restored before the loop ends and run returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

/**
 * Runs the maintainer once a minute until interrupted.
 */
class MaintainerLoop implements PrivilegedAction<Object> {

  final MulticastMaintainer maintainer;

  MaintainerLoop(MulticastMaintainer maintainer) {
    this.maintainer = maintainer;
  }

  public Object run() {
    while (true) {
      try {
        this.maintainer.maintain();
        Thread.sleep(60000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    return null;
  }
}
