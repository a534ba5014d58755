package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ConditionalReloadListener implements ClassEventListener {

  public void onClassEvent(int eventType, Class clazz) {
    // Only switch-table classes have tables to clear.
    if (ReflectionHelper.isSwitchTableClass(clazz)) {
      ReflectionHelper.clearSwitchTables(clazz);
    }
  }

  public int priority() {
    return 1000100;
  }
}
