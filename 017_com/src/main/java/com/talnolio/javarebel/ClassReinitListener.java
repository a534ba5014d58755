/*
 * Class event listener that asks the SDKReloaderImpl to reinitialize the class whenever an event
 * of any type arrives for a class whose name equals the one given at construction.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class ClassReinitListener implements ClassEventListener {

  private final String className;
  private final SDKReloaderImpl reloader;


  ClassReinitListener(SDKReloaderImpl reloader, String className) {
    this.reloader = reloader;
    this.className = className;
  }

  public void onClassEvent(int eventType, Class clazz) {
    if (clazz.getName().equals(className)) {
      reloader.reinitClass(clazz);
    }
  }

  public int priority() {
    return Integer.MAX_VALUE;
  }

}
