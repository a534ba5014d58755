/*
 * Gives each thread its own LinkedHashMap of pending reloads, created on first get, so they drain
 * in insertion order.
 */
package com.talnolio.javarebel;

import java.util.LinkedHashMap;

final class PendingReloadMapLocal extends ThreadLocal {

  protected LinkedHashMap<Class<?>, ClassReloadDispatcher> createPendingMap() {
    return new LinkedHashMap<Class<?>, ClassReloadDispatcher>();
  }

  @Override
  protected Object initialValue() {
    return createPendingMap();
  }

}
