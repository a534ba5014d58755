package com.talnolio.reload;

import com.talnolio.javarebel.JRebelLogger;

class Log {

  /**
   * One logger for the whole package, reported under the name "MarkerFactory".
   */
  static final JRebelLogger logger = JRebelLogger.getLogger("MarkerFactory");
}
