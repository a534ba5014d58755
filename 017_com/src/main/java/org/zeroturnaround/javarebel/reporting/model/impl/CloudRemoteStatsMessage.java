/*
 * Wraps an already built JSON metrics object as a Stats report message that carries no license
 * info. The constructor pulls the required "guid" string out of the JSON and uses it as the
 * message id. loadValues copies every JSON entry into the value collection unchanged, and the
 * identify-only flag is simply stored for callers to read.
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

  public CloudRemoteStatsMessage(JSONObject jsonMetrics, boolean isIdentifyOnly, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super(MessageType.Stats, null, userMetadata, jRebelMetadata);
    // The guid is checked before any field is assigned, so a missing or non-string guid throws
    // IllegalArgumentException and no message is created.
    Object guid = jsonMetrics.get("guid");
    if (!(guid instanceof String))
      throw new IllegalArgumentException("guid must be present in jsonMetrics");
    this.guid = (String) guid;
    this.jsonMetrics = jsonMetrics;
    this.isIdentifyOnly = isIdentifyOnly;
  }
  
  public String getId() {
    return guid;
  }
  
  protected ValueCollection loadValues() {
    return toValueCollection(this.jsonMetrics);
  }

  /**
   * Each key and value is added exactly as it appears in the JSON, with no conversion or
   * filtering.
   */
  private ValueCollection toValueCollection(JSONObject jsonMetrics) {
    ValueCollection result = new ValueCollection();
    Set<Map.Entry<String,Object>> entrySet = jsonMetrics.entrySet();
    for (Map.Entry<String, Object> kv : entrySet) {
      result.add(kv.getKey(), kv.getValue());
    }

    return result;
  }

  public boolean isIdentifyOnly() {
    return isIdentifyOnly;
  }
  
}
