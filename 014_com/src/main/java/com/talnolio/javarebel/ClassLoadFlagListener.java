/*
 * On every class event, of any type or class, sets the owning RedeployThread's classReloaded flag,
 * at default priority.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class ClassLoadFlagListener implements ClassEventListener { 

  final RedeployThread owner;

  ClassLoadFlagListener(RedeployThread owner) {
    this.owner = owner;
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    owner.classReloaded = true;
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }
}
