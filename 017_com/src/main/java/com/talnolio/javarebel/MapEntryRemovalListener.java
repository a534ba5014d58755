/*
 * On every class event, whatever its type, removes that class as a key from the wrapped Map or
 * Dictionary.
 */
package com.talnolio.javarebel;

import java.util.Dictionary;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;

final class MapEntryRemovalListener implements ClassEventListener {

  final Object target;

  MapEntryRemovalListener(Object target) {
    this.target = target;
  }

  public void onClassEvent(int eventType, Class clazz) {
      // Locking on the target makes the removal wait for any other code holding that same monitor;
      // a target that is not a Map is treated as a Dictionary.
      synchronized (target) {
        if (target instanceof Map) {
          ((Map) target).remove(clazz);
        } else {
          ((Dictionary) target).remove(clazz);
        }
      }
  }

  public int priority() {
    return 999900;
  }
}
