/*
 * Holds the outcome of an IDE support upload (send time, usage count, zip size, failure reason,
 * success flag) and turns it into a ReportMessage of type IdeSupport. The ide-support.* values are
 * filled in by loadValues. The nested Builder collects the same five fields through chained
 * setters and passes them in constructor order. Fields left unset in the Builder reach the message
 * as Java defaults: null, 0 or false.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public class SupportMessageBuilder implements MessageBuilder {

    /**
     * Already a formatted string, added as is; unlike the NPS builder, no time conversion happens
     * here.
     */
    private final String sendTimeMixpanelTimestamp;
    private final int usageCount;
    /**
     * Boxed, so it may be null when no zip size is known; it is added under the zip-size-kb key
     * without any unit conversion.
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
    public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata,
        JRebelMetadata jRebelMetadata) {
        // Values are read from the final fields when loadValues runs, so one instance always
        // reports the same values.
        return new ReportMessage(MessageType.IdeSupport, sdkLicenseInfo, userMetadata, jRebelMetadata) {
            @Override
            protected ValueCollection loadValues() {
                ValueCollection values = new ValueCollection();
                values.add("ide-support.send-time", sendTimeMixpanelTimestamp);
                values.add("ide-support.total-usage-count", usageCount);
                values.add("ide-support.zip-size-kb", zipSizeForMixpanel);
                // The failure reason is added even when successful is true, so callers decide
                // whether it is null for a successful send.
                values.add("ide-support.issue", failureReason);
                values.add("ide-support.send-successful", successful);
                return values;
            }
        };
    }

    /**
     * Mutable fluent builder: each setter overwrites its field and returns this, so repeated calls
     * keep only the last value.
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

        public Builder usageCount(int count) {
            usageCount = count;
            return this;
        }

        public Builder zipSizeForMixpanel(Integer zipSizeForMixpanel) {
            this.zipSizeForMixpanel = zipSizeForMixpanel;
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
         * Creates a new immutable SupportMessageBuilder from the current field values; later
         * setter calls do not affect instances already built.
         */
        public SupportMessageBuilder build() {
            return new SupportMessageBuilder(sendTimeMixpanelTimestamp, usageCount, zipSizeForMixpanel, failureReason,
                successful);
        }
    }
}
