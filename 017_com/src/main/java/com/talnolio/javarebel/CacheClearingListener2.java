/*
 * Drops cached reflection data for a changed class: the class leaves the method and signature
 * caches, and the class and its subtypes leave the override cache.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;

final class CacheClearingListener2 implements ClassEventListener {
  public void onClassEvent(int eventType, Class klass) {
    MethodHelper.getMethodCache().remove(klass);
    MethodHelper.getSignatureCache().remove(klass);

    // Iterates over a copy of the keys so that entries can be removed from the live map during the
    // loop.
    Set classes = new HashSet(MethodHelper.getOverrideCache().keySet());
    for (Iterator i = classes.iterator(); i.hasNext(); ) {
      Class clazz = (Class) i.next();
      if (klass.isAssignableFrom(clazz)) {
        MethodHelper.getOverrideCache().remove(clazz);
      }
    }
  }

  public int priority() {
    return Integer.MAX_VALUE;
  }
}
