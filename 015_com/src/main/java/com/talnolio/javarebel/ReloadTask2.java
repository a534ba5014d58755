package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VersionedObject;
import java.util.Collections;

/**
 * Holds the target and its class so the companion initialisation can run on the event thread.
 */
final class ReloadTask2 implements Runnable {
  final VersionedObject target;
  final Class targetClass;

  ReloadTask2(VersionedObject obj, Class cls) {
    this.target = obj;
    this.targetClass = cls;
  }

  @Override
  public void run() {
    CompanionClasses.initCompanion(target, Collections.<Class<?>>singleton(targetClass));    
  }
}
