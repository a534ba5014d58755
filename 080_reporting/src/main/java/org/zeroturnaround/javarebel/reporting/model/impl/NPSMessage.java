/*
 * Builds a report message of type Nps from a caller-supplied property map: the constructor hands
 * license, user and JRebel metadata to ReportMessage and keeps the map, and loadValues turns each
 * map entry into a ValueCollection entry.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class NPSMessage extends ReportMessage {
  private final Map<String, Object> npsProperties;

  public NPSMessage(Licensing.SDKLicenseInfo licenseKey, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, Map<String, Object> npsProperties) {
    super(MessageType.Nps, licenseKey, userMetadata, jRebelMetadata);
    this.npsProperties = npsProperties;
  }

  @Override
  protected ValueCollection loadValues() {
    ValueCollection npsValues = new ValueCollection();
    // Entries are added in the map's own iteration order; the map is held by reference, so changes
    // made to it before this runs are included.
    for (String npsKey : npsProperties.keySet()) {
        npsValues.add(npsKey, npsProperties.get(npsKey));
    }
    return npsValues;
  }
}
