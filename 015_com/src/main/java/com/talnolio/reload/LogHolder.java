package com.talnolio.reload;

import com.talnolio.javarebel.JrLogger;

class LogHolder {
  /**
   * Logger shared by ObjectReloader; its output appears under the "MarkerFactory" name.
   */
  static final JrLogger log = JrLogger.getLogger("MarkerFactory");
}
