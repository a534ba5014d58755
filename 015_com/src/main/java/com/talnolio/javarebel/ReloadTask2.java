/*
 * Runnable that calls CompanionLoader.invokeConstructor on a versioned object with a one-element
 * set holding the given class.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VersionedBase;
import java.util.Collections;

final class ReloadTask2 implements Runnable {
  final VersionedBase target;
  final Class targetClass;

  ReloadTask2(VersionedBase obj, Class cls) {
    this.target = obj;
    this.targetClass = cls;
  }

  @Override
  public void run() {
    CompanionLoader.invokeConstructor(target, Collections.<Class<?>>singleton(targetClass));    
  }
}
