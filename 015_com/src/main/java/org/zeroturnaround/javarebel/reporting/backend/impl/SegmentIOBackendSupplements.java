/*
 * For Activate messages only, builds a MetricsIdentifier from the message's license info and the
 * preferences and calls useHashDistinctIdIfAvailable on it. When that call returns true, the
 * change is logged at debug level. Every other message type returns at once with nothing done.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.ISegmentIOBackendSupplements;
import org.zeroturnaround.javarebel.reporting.model.IReportMessage;

public class SegmentIOBackendSupplements implements ISegmentIOBackendSupplements {
  public static final Logger log = LoggerFactory.getLogger("SegmentIO");

  @Override
  public void switchToHashDistinctIdIfRequired(IReportMessage message, Preferences preferences) {
    if (message.getType() != MessageType.Activate) {
      return;
    }
    MetricsIdentifier metricsIdentifier = new MetricsIdentifier(message.getLicenseInfo(), preferences);
    // The debug line is written only when the call returns true.
    if (metricsIdentifier.useHashDistinctIdIfAvailable()) {
      log.debug("Overwrite distinct_id in preferences: {}", metricsIdentifier.getMessage());
    }
  }
}
