/*
 * On any class event, removes that class from ReflectionCache's global constructor cache; the
 * listener's priority is Integer.MAX_VALUE.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class CacheEvictionListener implements ClassEventListener {

  public void onClassEvent(int eventType, Class klass) {
    ReflectionCache.globalClassToConstructorCache.remove(klass);
  }

  public int priority() {
    return Integer.MAX_VALUE;
  }

}
