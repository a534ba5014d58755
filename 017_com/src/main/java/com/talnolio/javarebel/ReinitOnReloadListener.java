/*
 * Global reload listener that calls reinitClass on its reloader for any event whose class name
 * exactly equals className, and reports the maximum int priority.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class ReinitOnReloadListener implements ClassEventListener {

  final String className;
  final AbstractReloader reloader;

  ReinitOnReloadListener(AbstractReloader r, String className) {
    this.reloader = r;
    this.className = className;
  }

  public void onClassEvent(int eventType, Class cls) {
    if (cls.getName().equals(className)) {
      reloader.reinitClass(cls);
    }
  }

  public int priority() {
    return Integer.MAX_VALUE;
  }

}
