/*
 * Reports a user's NPS answer as a report message of type Nps. Its values are read from a
 * caller-supplied property map each time loadValues runs.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * Message about user NPS answer
 */
public class NPSMessage extends ReportMessage {

  private final Map<String, Object> npsProperties;

  public NPSMessage(Licensing.SDKLicenseInfo license, UserMetadata userInfo, JRebelMetadata jrebelInfo, Map<String, Object> properties) {
    super(MessageType.Nps, license, userInfo, jrebelInfo);
    // The map is kept by reference, so caller changes made before loadValues are reported; a null
    // map makes loadValues throw.
    this.npsProperties = properties;
  }

  @Override
  protected ReportMessage.ValueCollection loadValues() {
    // Each map entry becomes one value under the same key; an empty map yields an empty
    // collection.
    ReportMessage.ValueCollection props = new ReportMessage.ValueCollection();
    for (String key : npsProperties.keySet()) {
      props.add(key, npsProperties.get(key));
    }

    return props;
  }
}
