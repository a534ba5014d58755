/*
 * Wraps an already built JSON metrics object as a Stats report message that carries no license
 * info. The constructor requires a String "guid" entry, which becomes the message id. loadValues
 * later copies every JSON entry unchanged into the value collection, so the guid is sent as a
 * value too.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.jrebel.bundled.org.json.simple.JSONObject;

import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class CloudRemoteStatsMessage extends ReportMessage {

  private final JSONObject jsonMetrics;
  private final String guid;
  private final boolean isIdentifyOnly;

  public CloudRemoteStatsMessage(JSONObject jsonMetrics, boolean isIdentifyOnly, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super(MessageType.Stats, null, userMetadata, jRebelMetadata);
    Object guid = jsonMetrics.get("guid");
    // A missing, null or non-String guid fails here, so getId never returns null.
    if (!(guid instanceof String)) {
      throw new IllegalArgumentException("guid must be present in jsonMetrics");
    }
    this.guid = (String) guid;
    this.jsonMetrics = jsonMetrics;
    this.isIdentifyOnly = isIdentifyOnly;
  }

  @Override
  public String getId() {
    return guid;
  }

  @Override
  protected ReportMessage.ValueCollection loadValues() {
    return toValueCollection(jsonMetrics);
  }

  /**
   * Copies every entry of the JSON object into a value collection.
   */
  private ReportMessage.ValueCollection toValueCollection(JSONObject jsonMetrics) {
    ReportMessage.ValueCollection vc = new ReportMessage.ValueCollection();
    // The raw entries are cast, so a non-String key would throw ClassCastException while the
    // values are loaded.
    for (Map.Entry en : (Set<Map.Entry>) jsonMetrics.entrySet()) {
      vc.add((String) en.getKey(), en.getValue());
    }
    return vc;
  }

  public boolean isIdentifyOnly() {
    return isIdentifyOnly;
  }
}
