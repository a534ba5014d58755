/*
 * Holds one shared ActivityCounter in a non-instantiable class.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.ActivityCounter;

/* default */ class FlagsHolder {

  private FlagsHolder() {
  }

  static final ActivityCounter flags = new ActivityCounter();
}
