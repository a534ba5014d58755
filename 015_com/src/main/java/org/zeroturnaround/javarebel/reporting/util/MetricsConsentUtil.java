/*
 * Checks whether the user consented to metrics reporting, which defaults to false when the
 * preference is unset. It also blanks a fixed set of personal and license properties in a report
 * message by passing null for each one through addIdentifyOnly.
 */
package org.zeroturnaround.javarebel.reporting.util;

import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public class MetricsConsentUtil {

  public static boolean hasGivenConsent(ReadOnlyPreferences prefs) {
    return prefs.getBoolean("reporting.consent", false);
  }

  public static void removePersonalLicenseInformation(ReportMessage message) {
    for (String prop : new String[]{"$email", "order-uid", "$first_name", "$last_name", "$name", "zero-ids", "account.id", "$username",
      "organization", "license-server-guid", "license.uid", "license.valid-from", "license.valid-until"}) {
      message.addIdentifyOnly(prop, null);
    }
  }

}
