/*
 * Holds the type, SDK licence info, timestamp and a property map of one outgoing report, and
 * builds the views callers read. Properties are added through chained builder calls; each may be
 * marked track-only or identify-only, and remove() hides a key from every view without deleting
 * it. The distinct id comes first from a Base64-encoded preference, then an installation GUID
 * preference, then the licence GUID. The identify info gathers statistics from several collectors
 * into one read-only map.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.impl.TechStackMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ReportMessage implements IReportMessage{

  private final MessageType type;
  private final Licensing.SDKLicenseInfo info;

  /**
   * Set in the constructor to the current time from Time.date() in UTC; setTimestamp can replace
   * it.
   */
  private String timestamp;

  private final Map<String, Object> props = new LinkedHashMap<String, Object>();
  private final Set<String> trackOnlyProps = new HashSet<String>();
  private final Set<String> identifyOnlyProps = new HashSet<String>();
  /**
   * Keys hidden from every view; this set is never cleared, so add("a",1).remove("a").add("a",2)
   * still leaves "a" out of getProperties.
   */
  private final Set<String> removedProps = new HashSet<String>();

  public ReportMessage(MessageType type, Licensing.SDKLicenseInfo _info) {
    this.type = type;
    this.info = _info;
    this.timestamp = MessageHelper.getTimestampFor(Time.date());
  }

  @Override
  public MessageType getType() { return type; }

  @Override
  public ILicensing.SDKLicenseInfo getLicenseInfo() {
    // Wraps anew on each call and returns null when there is no SDK info, which is why both
    // filters test for null.
    return ( info == null ) ? null : new MetricsSDKLicenseInfoWrapper(info);
  }

  @Override
  public String getId(PreferencesSnapshot prefs) {
    // Fallback order: the email distinct id, then the "jr_installation_guid" preference, then the
    // licence GUID; the last step needs non-null licence info.
    String distinctId = getPrefsDistinctId(prefs);

    if (distinctId == null) {
      distinctId = prefs.get("jr_installation_guid");
    }

    if (distinctId == null) {
      distinctId = info.getGuid();
    }

    return distinctId;
  }

  private String getPrefsDistinctId(PreferencesSnapshot prefs) {
    byte[] rawDistinctId = prefs.getBytes("email_distinct_id");

    if (rawDistinctId == null) {
      return null;
    }

    // The raw preference bytes are sent as Base64 text, which is pure ASCII, so the US_ASCII
    // decoding loses nothing.
    byte[] encodedBytes = Base64.getEncoder().encode(rawDistinctId);
    return new String(encodedBytes, StandardCharsets.US_ASCII);
  }

  @Override
  public String getDistinctIdType(PreferencesSnapshot prefs) {
    // This tests only that the key exists, while getId tests that its bytes are non-null.
    if (prefs.keys().contains("email_distinct_id")) {
      return "hash";
    }

    return "installation-guid";
  }

  @Override
  public String getTimestamp() {
    return this.timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  @Override
  public boolean isEval() {
    // Requires non-null licence info, since getLicenseInfo returns null without it.
    return getLicenseInfo().isLicenseTypeEval();
  }

  public ReportMessage add(String prop, Object value) {
    props.put(prop, value);
    return this;
  }

  public ReportMessage addIfNotNull(String prop, Object value) {
    if(value != null){
      props.put(prop, value);
    }
    return this;
  }

  public ReportMessage addTrackOnly(String prop, Object value) {
    add(prop, value);
    trackOnlyProps.add(prop);
    return this;
  }

  public ReportMessage addIdentifyOnly(String prop, Object value) {
    add(prop, value);
    identifyOnlyProps.add(prop);
    return this;
  }

  /**
   * Only records the key; the value stays in props and is filtered out when a view is built.
   */
  public ReportMessage remove(String prop) {
    removedProps.add(prop);
    return this;
  }

  @Override
  public Map<String, Object> getProperties() {
    Map<String, Object> copy = new LinkedHashMap<String, Object>(props);
    // Removed keys are dropped from the copy, leaving props itself untouched; insertion order is
    // kept by LinkedHashMap.
    copy.keySet().removeAll(removedProps);
    return copy;
  }

  @Override public final Map<String, Object> getTrackProperties() {
    Map<String, Object> copy = new LinkedHashMap<String, Object>(props);

    copy.keySet().removeAll(this.removedProps);
    // With addTrackOnly("x"), addIdentifyOnly("y") and add("z"), this view holds x and z, the
    // identify view y and z, and getProperties all three; a key marked both ways appears in
    // neither split view.
    copy.keySet().removeAll(this.identifyOnlyProps);

    return copy;
  }

  @Override
  public Map<String, Object> getIdentifyProperties() {
    Map<String, Object> copy = new LinkedHashMap<String, Object>(props);

    copy.keySet().removeAll(this.removedProps);
    copy.keySet().removeAll(this.trackOnlyProps);

    return copy;
  }

  @Override public String toString(){
    StringBuilder builder = new StringBuilder(getType().getName());

    String typeName = getType().toString();
    builder.append(" ").append(typeName).append("\n");

    for(Map.Entry<String, Object> prop : getProperties().entrySet()){
      builder.append(" ").append(prop.getKey()).append("=").append(prop.getValue()).append("\n");
    }

    return builder.toString();
  }

  /**
   * Uses the passed message only for its id type and none of this message's properties; later
   * putAll calls overwrite earlier keys, and "id.type" is written last so it always wins.
   */
  @Override public Map<String, Object> getIdentifyInfo(IReportMessage _identity, PreferencesSnapshot prefs, MetricsStatistics stats) {

    Map<String, Object> previousInfo = new LinkedHashMap<>();

    Map<String, String> techStackInfoRaw = StatisticsCollectorFactory.getInstance().getAllPropertyItems();
    previousInfo.putAll(TechStackMessage.filterTechStackProperties(techStackInfoRaw));
    previousInfo.putAll(XRebelUtil.getXRebelStats(prefs));

    previousInfo.putAll(FirstReloadUtil.createPropertiesForIdentityMessage(stats, prefs));

    previousInfo.putAll(DebuggerUtil.getDebuggerStats(prefs));

    // Keep track of whether identified with an email hash or the installation GUID
    previousInfo.put("id.type", _identity.getDistinctIdType(prefs));

    // Returned read-only so callers cannot add to the merged statistics.
    return Collections.unmodifiableMap(previousInfo);
  }
}
