/*
 * Builds the "activate" statistics message. It adds one optional field, the registered-via
 * preference, after the shared statistics fields from the parent fillValues.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/** Activation statistics message. */
public class ActivateMessage extends StatisticsMessage {

  public static final String REGISTERED_VIA_KEY = "registered-via";

  private final String registeredVia;

  public ActivateMessage(Licensing$SDKLicenseInfo info,
      UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
      Preferences preferences) {
    super("activate", MessageType.Activate, info, userMetadata, jRebelMetadata);
    // The preference is read once, at construction, so a later change to it does not reach this
    // message.
    this.registeredVia = preferences.get(REGISTERED_VIA_KEY);
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    // A blank preference leaves the key out entirely rather than sending an empty value.
    if (!isBlank(registeredVia)) {
      addValue(REGISTERED_VIA_KEY, registeredVia);
    }
  }
}
