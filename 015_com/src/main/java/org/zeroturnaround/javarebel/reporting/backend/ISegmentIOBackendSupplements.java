package org.zeroturnaround.javarebel.reporting.backend;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.IReportMessage;

/**
 * Extra steps a SegmentIO backend runs for each message before sending it.
 */
public interface ISegmentIOBackendSupplements {
  /**
   * Lets the message switch the stored distinct id (kept in preferences) to the hash-based one.
   */
  void switchToHashDistinctIdIfRequired(IReportMessage message, Preferences preferences);
}
