/*
 * Each run sends a reload message through the owner's metrics.
 */
package com.talnolio.javarebel;

class ReloadMessageTask implements Runnable {

  final UsageReporter owner;

  ReloadMessageTask(UsageReporter owner) {
    this.owner = owner;
  }

  public void run() {
    owner.metrics.sendReloadMessage();
  }
}
