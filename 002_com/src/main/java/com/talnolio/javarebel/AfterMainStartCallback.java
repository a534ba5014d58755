/*
 * After-main callback that starts a new UpdateNotifierThread each time afterMainCalled runs; the
 * bootstrap registers it when the version update check is not disabled.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.AfterMainCallback;

class AfterMainStartCallback implements AfterMainCallback {

  final JavaRebelBootstrap owner;

  AfterMainStartCallback(JavaRebelBootstrap owner) {
    this.owner = owner;
  }

  public void afterMainCalled() {
    Thread t = new UpdateNotifierThread();
    t.start();
  }
}
