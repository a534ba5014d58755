/*
 * Provides the package's shared named logger used by ObjectUpgrader.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.Logger2;

class Log {

  static final Logger2 logger = Logger2.getLogger("MarkerFactory");
}
