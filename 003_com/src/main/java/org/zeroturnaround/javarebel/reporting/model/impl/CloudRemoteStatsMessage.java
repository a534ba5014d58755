/*
 * Wraps an already-built JSON metrics object as a "stats" report message with no license info.
 * Every JSON entry becomes a message value, and the JSON's "guid" string serves as the message id.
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
  private final boolean isIdentifyOnly;
  private final String guid;

  public CloudRemoteStatsMessage(JSONObject jsonMetrics, boolean isIdentifyOnly,
      UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("stats", MessageType.Stats, null, userMetadata, jRebelMetadata);
    Object guidRaw = jsonMetrics.get("guid");

    // A missing or non-string guid fails here, because getId() returns it.
    if (!(guidRaw instanceof String)) {
      throw new IllegalArgumentException("guid must be present in jsonMetrics");
    }

    this.guid = (String) guidRaw;
    this.jsonMetrics = jsonMetrics;
    this.isIdentifyOnly = isIdentifyOnly;
  }

  @Override
  public String getId() {
    return guid;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void fillValues() {
    // Keys and values go to addValue unchanged, including the guid entry itself.
    for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>)jsonMetrics.entrySet()) {
      addValue(entry.getKey(), entry.getValue());
    }
  }

  /**
   * The flag is only stored for callers and does not change the values added.
   */
  public boolean isIdentifyOnly() {
    return isIdentifyOnly;
  }
}
