/*
 * Builds an NPS report whose properties are a copy of the given map, in that map's iteration
 * order.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage.ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * An NPS message whose properties are the given NPS properties.
 */
public class NPSMessage extends ReportMessage {
  private final Map npsProperties;

  public NPSMessage(Licensing.SDKLicenseInfo info, UserMetadata user, JRebelMetadata jRebel, Map properties) {
    super(MessageType.Nps, info, user, jRebel);
    npsProperties = properties;
  }

  protected ValueCollection loadValues()  {
    ValueCollection vc = new ValueCollection();
    // The map is read on first property access, not at construction, so changes made to it before
    // then show up; null values are kept and no key is track-only, so the identifying properties
    // equal all properties.
    for (Iterator iter = npsProperties.keySet().iterator(); iter.hasNext();) {
      String key = (String) iter.next();
      vc.add(key, npsProperties.get(key));
    }
    return vc;
  }
}
