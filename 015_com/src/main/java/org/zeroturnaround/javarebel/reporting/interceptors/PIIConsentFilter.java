package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

/**
 * Without the user's consent to reporting ("reporting.consent"), the personal licence fields are
 * cleared from every message before it is passed on.
 */
public class PIIConsentFilter implements MessageInterceptor {

  private final ReadOnlyPreferences prefs;

  public PIIConsentFilter(ReadOnlyPreferences prefs) {
    this.prefs = prefs;
  }

  @Override
  public void send(ReportMessage message, MessageInterceptorChain chain) throws Exception {
    if (!MetricsConsentUtil.hasGivenConsent(prefs)) {
      MetricsConsentUtil.removePersonalLicenseInformation(message);
    }
    chain.send(message);
  }
}
