/*
 * Describes the read side of a report message: its type, licence info, a distinct id and id type
 * drawn from preferences, a timestamp, and its properties, split into those sent when tracking an
 * event and those sent when identifying the user.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.IMessageType;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public interface IReportMessage {
  IMessageType getType();
  ILicensing.SDKLicenseInfo getLicenseInfo();
  String getId(PreferencesSnapshot prefs);
  String getDistinctIdType(PreferencesSnapshot prefs);
  Map<String, Object> getTrackProperties();
  Map<String, Object> getIdentifyProperties();
  Map<String, Object> getIdentifyInfo(IReportMessage message, PreferencesSnapshot prefs, MetricsStatistics metrics);
  String getTimestamp();
  boolean isEval();

  /**
   * @return All the properties, regardless of whether they should be used for identity or for tracking.
   */
  Map<String, Object> getProperties();
}
