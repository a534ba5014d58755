/*
 * Holds a single logger named "Core", created at class initialization; the private constructor
 * blocks instances.
 */
package com.talnolio.jrebelbase;

import com.talnolio.javarebel.Logger2;

class CoreLogHolder {
  private CoreLogHolder() {
  }

  final static Logger2 log = Logger2.getLogger("Core");
}
