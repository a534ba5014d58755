/*
 * Builds a Net Promoter Score survey message from a score, a showing count and a submit time, all
 * fixed at construction. The message timestamp is the build time in truncated form, while
 * nps.time-submitted carries the original submit time in short date form, so the two can differ.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;

public class NPSMessageBuilder implements MessageBuilder {

  /**
   * Boxed Integer, as is showingCount, so either may be null; both are passed to msg.add
   * unchanged.
   */
  private final Integer score;
  private final Integer showingCount;
  private final long timeSubmitted;

  public NPSMessageBuilder(final Integer score, final Integer showingCount, final long timeSubmitted) {
    this.score = score;
    this.showingCount = showingCount;
    this.timeSubmitted = timeSubmitted;
  }

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMD, JRebelMetadata jrMetadata) {
    ReportMessage msg = new ReportMessage(MessageType.Nps, licenseInfo);

    // Uses the time of building rather than timeSubmitted, which is reported separately below.
    msg.setTimestamp(MetricsUtil.toMixPanelTruncatedDateFormat(System.currentTimeMillis()));

    MixPanelMetricsUtil.addCommonMetricsProperties(msg, jrMetadata, userMD, licenseInfo);

    msg.add("nps.score", score);
    msg.add("nps.showing-count", showingCount);
    msg.add("nps.time-submitted", MetricsUtil.toMixPanelShortDateFormat(timeSubmitted));
    return msg;
  }

}
