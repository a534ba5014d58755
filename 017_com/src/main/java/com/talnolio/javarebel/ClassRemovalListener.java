/*
 * Reacts to every class event by dropping the class from the constructor cache and, when the
 * cached-constructor field exists, nulling it reflectively with the class as target; failures go
 * to logAndRethrow, and the listener claims the highest priority.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ClassRemovalListener implements ClassEventListener {
  public void onClassEvent(int eventType, Class klass) {
    ConstructorReflection.getConstructorCache().remove(klass);
    if(ConstructorReflection.getCachedConstructorField() != null) try {
      ConstructorReflection.getCachedConstructorField().set(klass, null);
    } catch(Exception ex) {
      RebelJarUtil.logAndRethrow(ex);
    }
  }

  public int priority() {
    return Integer.MAX_VALUE; // give us priority
  }
}
