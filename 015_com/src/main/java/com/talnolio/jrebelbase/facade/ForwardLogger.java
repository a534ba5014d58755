/*
 * Shared logger for the Forward category, created once at class initialization.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.RebelLogger;

class ForwardLogger {
  static final RebelLogger logger = RebelLogger.getInstance("Forward");
}
