/*
 * Thread local whose initial value in each thread is a new empty HashMap, used by
 * InstrumentTracker as its per-thread counter table; owner keeps the tracker that created it.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

class OwnerThreadLocal extends ThreadLocal {

  final InstrumentTracker owner;

  OwnerThreadLocal(InstrumentTracker owner) {
    this.owner = owner;
  }

  protected Map newMap() {
    return new HashMap(1);
  }

  protected Object initialValue() {
    return newMap();
  }
}
