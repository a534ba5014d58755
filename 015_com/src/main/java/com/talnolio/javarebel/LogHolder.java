/*
 * Holds the shared Util logger that ClassPathUtils.logAndRethrow writes to.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class LogHolder {
  static final Logger logger = LoggerFactory.getLogger("Util");
}
