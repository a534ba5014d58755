/*
 * Builds an IDE support message describing one attempt to send a support zip: send time, total
 * usage count, zip size in KB, failure reason and a success flag. These values are fixed through
 * the constructor and can be gathered with the nested chaining Builder. build stamps the message
 * with the truncated current time, adds the common properties, then adds the five values under
 * ide-support keys.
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

public class SupportMessageBuilder implements MessageBuilder {

  /**
   * Already formatted timestamp string, added verbatim; this class does no date formatting of its
   * own for it.
   */
  private final String sendTimeMixpanelTimestamp;
  private final int usageCount;
  /**
   * Boxed so it may be null; passed to msg.add unchanged.
   */
  private final Integer zipSizeForMixpanel;
  private final String failureReason;
  private final boolean successful;

  public SupportMessageBuilder(String sendTimeMixpanelTimestamp, int usageCount, Integer zipSizeForMixpanel,
                                String failureReason, boolean successful) {
    this.sendTimeMixpanelTimestamp = sendTimeMixpanelTimestamp;
    this.usageCount = usageCount;
    this.zipSizeForMixpanel = zipSizeForMixpanel;
    this.failureReason = failureReason;
    this.successful = successful;
  }

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMD, JRebelMetadata jrMetadata) {
    ReportMessage msg = new ReportMessage(MessageType.IdeSupport, sdkLicenseInfo);

    // Message timestamp is the build time, separate from the supplied send time.
    msg.setTimestamp(MetricsUtil.toMixPanelTruncatedDateFormat(System.currentTimeMillis()));

    MixPanelMetricsUtil.addCommonMetricsProperties(msg, jrMetadata, userMD, sdkLicenseInfo);

    msg.add("ide-support.send-time", sendTimeMixpanelTimestamp);
    msg.add("ide-support.total-usage-count", usageCount);
    msg.add("ide-support.zip-size-kb", zipSizeForMixpanel);
    // Added whatever successful is; nothing here ties the reason to the success flag.
    msg.add("ide-support.issue", failureReason);
    msg.add("ide-support.send-successful", successful);

    return msg;
  }

  /**
   * Setters return this for chaining. Unset fields keep Java defaults: null for the strings and
   * zip size, 0 for usageCount and false for successful, so omitting successful(true) reports a
   * failed send.
   */
  public static class Builder {
    private String sendTimeMixpanelTimestamp;
    private int usageCount;
    private Integer zipSizeForMixpanel;
    private String failureReason;
    private boolean successful;

    public Builder sendTimeMixpanelTimestamp(String sendTimeMixpanelTimestamp) {
      this.sendTimeMixpanelTimestamp = sendTimeMixpanelTimestamp;
      return this;
    }

    public Builder usageCount(int usageCount) {
      this.usageCount = usageCount;
      return this;
    }

    public Builder zipSizeForMixpanel(Integer zipSizeKb) {
      this.zipSizeForMixpanel = zipSizeKb;
      return this;
    }

    public Builder failureReason(String failureReason) {
      this.failureReason = failureReason;
      return this;
    }

    public Builder successful(boolean successful) {
      this.successful = successful;
      return this;
    }

    /**
     * Copies the current values into a new instance; later setter calls on this Builder do not
     * change instances already built.
     */
    public SupportMessageBuilder build() {
      return new SupportMessageBuilder(this.sendTimeMixpanelTimestamp, this.usageCount, this.zipSizeForMixpanel,
          this.failureReason, this.successful);
    }
  }
}
