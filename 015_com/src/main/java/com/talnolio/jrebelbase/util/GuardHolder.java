/*
 * Holds the single ActivityCounter that RebelGuard enters, exits and tests.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.ActivityCounter;

class GuardHolder {

  private GuardHolder() {}

  // Initialization on demand
  final static ActivityCounter guard = new ActivityCounter();
}
