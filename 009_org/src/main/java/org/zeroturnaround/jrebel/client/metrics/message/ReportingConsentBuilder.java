/*
 * Builds a reporting-consent message recording the user's choice, when it was made and which
 * dialog cause applied. The consent state decides three things. The consent flag is true only for
 * PERSONAL_METRICS. A no-reporting marker is added for NO_METRICS. Personal license information is
 * stripped for any state other than PERSONAL_METRICS.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;
import org.zeroturnaround.jrebel.client.metrics.DialogShowCause;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;

public class ReportingConsentBuilder implements MessageBuilder {

  private final MetricsConsent.State consent;
  private final long consentTime;
  private final DialogShowCause consentType;

  public ReportingConsentBuilder(final MetricsConsent.State consent, final long consentTime, final DialogShowCause consentType) {
    super();
    this.consent = consent;
    this.consentTime = consentTime;
    this.consentType = consentType;
  }

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMD, JRebelMetadata jrMetadata) {
    ReportMessage msg = new ReportMessage(MessageType.ReportingConsent, licenseInfo);
    MixPanelMetricsUtil.addCommonMetricsProperties(msg, jrMetadata, userMD, licenseInfo);

    // Collapses the state to a boolean: PERSONAL_METRICS gives true, every other state gives
    // false.
    msg.add("reporting.consent", consent == MetricsConsent.State.PERSONAL_METRICS);
    msg.add("reporting.consent-time", MetricsUtil.toMixPanelDateFormat(consentTime));
    // consentType is dereferenced here, so it must not be null.
    msg.add("reporting.consent-type", consentType.getPrefValue());

    if (consent == MetricsConsent.State.NO_METRICS) {
      // marks that the user opted out of metrics
      msg.add("reporting.no-reporting", true);
    }

    // Runs last so the removal sees the finished message, including the common properties added
    // earlier. Example: NO_METRICS yields consent false and no-reporting true, then the personal
    // license data is removed.
    if (consent != MetricsConsent.State.PERSONAL_METRICS) {
      MetricsConsentUtil.removePersonalLicenseInformation(msg);
    }
    return msg;
  }
}
