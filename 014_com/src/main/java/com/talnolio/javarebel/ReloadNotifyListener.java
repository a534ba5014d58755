/*
 * Forwards every class event, of any type or class, to Messaging.onClassReloaded at priority
 * -1000000.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ReloadNotifyListener implements ClassEventListener {

  public void onClassEvent(int eventType, Class<?> klass) {
    Messaging.onClassReloaded();
  }

  public int priority() {
    return -1000000;
  }
}
