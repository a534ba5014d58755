/*
 * On every class event, whatever its type, clears the class's switch tables when
 * ReflectionHelper3.isSwitchTableClass accepts the class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ConditionalReloadListener implements ClassEventListener {

  public void onClassEvent(int eventType, Class clazz) {
    if (ReflectionHelper3.isSwitchTableClass(clazz)) {
      ReflectionHelper3.clearSwitchTables(clazz);
    }
  }

  public int priority() {
    return 1000100;
  }
}
