/*
 * Checked exception signalling that a stats file's content could not be parsed, carrying only a
 * message.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

import java.io.IOException;

public class MalformedStatsFileException extends IOException {

  private static final long serialVersionUID = 1L;

  public MalformedStatsFileException(String message) {
    super(message);
  }
}
