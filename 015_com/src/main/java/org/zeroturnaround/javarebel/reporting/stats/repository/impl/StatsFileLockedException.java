/*
 * An IOException with only a message, used to report a locked statistics file.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.IOException;

class StatsFileLockedException extends IOException {

  private static final long serialVersionUID = 1;

  public StatsFileLockedException(String message) {
    super(message);
  }
}
