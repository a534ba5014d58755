/*
 * Listens for class reloads and turns every reload event into a reload usage message via the
 * messaging facade, registering with a very low priority value.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ClassReloadHook implements ClassEventListener {
  public void onClassEvent(int eventType, Class klass) {
    RebelMessaging.notifyReloadListeners();
  }

  public int priority() {
    return -1000000;
  }
}
