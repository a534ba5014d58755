/*
 * Holds the shared logger named MarkerFactory for that class's warnings and traces.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.Logger2;

class Log {
  final static Logger2 logger = Logger2.getLogger("MarkerFactory");
}
