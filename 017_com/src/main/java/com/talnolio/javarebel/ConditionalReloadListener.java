package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ConditionalReloadListener implements ClassEventListener {

  public void onClassEvent(int eventType, Class clazz) {
    // Only switch-table classes have tables to clear.
    if (ReloaderUtil2.isSwitchTableClass(clazz)) {
      ReloaderUtil2.clearSwitchTables(clazz);
    }
  }

  public int priority() {
    return 1000100;
  }
}
