/*
 * Holds the shared "Util" logger that RebelUtil methods write to.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class LoggerHolder {
  static final Logger LOG = LoggerFactory.getLogger("Util");
}
