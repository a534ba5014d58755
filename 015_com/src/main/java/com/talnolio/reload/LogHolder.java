/*
 * Shares one static logger, used by ObjectReloader for its debug and error messages.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.Logger2;

class LogHolder {
  static final Logger2 log = Logger2.getLogger("MarkerFactory");
}
