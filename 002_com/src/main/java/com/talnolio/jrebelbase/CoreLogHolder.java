package com.talnolio.jrebelbase;

import com.talnolio.javarebel.JRebelLogger;

class CoreLogHolder {
  private CoreLogHolder() {
  }

  /**
   * One "Core" logger shared by this package, created when the class is first loaded.
   */
  final static JRebelLogger log = JRebelLogger.getLogger("Core");
}
