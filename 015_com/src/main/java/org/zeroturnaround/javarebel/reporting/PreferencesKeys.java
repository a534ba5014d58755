package org.zeroturnaround.javarebel.reporting;

/**
 * Names of the preferences that the metrics code writes.
 */
public final class PreferencesKeys {

  /** Which segment.io backend ("primary" or "secondary") last flushed a message. */
  public static final String SEGMENT_IO_STATE = "segment-io-state";

  private PreferencesKeys() {
  }
}
