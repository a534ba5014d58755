/*
 * Gives each thread its own insertion-ordered map, used as its pending reload queue.
 */
package com.talnolio.javarebel;

import java.util.LinkedHashMap;

final class ListenerQueueThreadLocal
extends ThreadLocal {
  protected LinkedHashMap createMap() {
    return new LinkedHashMap();
  }
  
  protected Object initialValue() {
    return createMap();
  }
}
