/*
 * Builds an activation report whose properties are the parent class's statistics values merged
 * with activation values: the registration source, read from the preferences at construction, and
 * the caller's extra properties, read only when properties are first loaded.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage.ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * An activation message: the statistics values plus the registration source and any additional properties.
 */
public class ActivateMessage extends StatisticsMessage {

  public static final String REGISTERED_VIA_KEY = "registered-via";

  private final String registeredVia;
  private final Map additionalProperties;

  public ActivateMessage(Licensing.SDKLicenseInfo info, UserMetadata user, JRebelMetadata jRebel, Preferences preferences, MetricsStatistics statistics, Map additionalProperties) {
    super(MessageType.Activate, info, user, jRebel, statistics);
    this.registeredVia = preferences.get(REGISTERED_VIA_KEY);
    this.additionalProperties = additionalProperties;
  }

  protected ValueCollection loadValues() {
    // Merge copies in array order, so an activation key that also appears in the statistics values
    // takes the activation value.
    return ValueCollection.merge(new ValueCollection[]{super.loadValues(), activateValues()});
  }

  private ValueCollection activateValues() {

    ValueCollection vc = new ValueCollection();

    if (! isBlank(registeredVia)) {
      vc.add(REGISTERED_VIA_KEY, registeredVia);
    }

    // Add any additional props
    set(vc, additionalProperties);

    return vc;
  }

  private void set(ValueCollection vc, Map props) {
    // Add any additional props
    for (Iterator iter = props.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      // Null values are skipped and keys must be Strings; a non-null extra entry keyed
      // registered-via replaces the preference value, since it is put later.
      vc.addIfNotNull((String)entry.getKey(), entry.getValue());
    }
  }
}
