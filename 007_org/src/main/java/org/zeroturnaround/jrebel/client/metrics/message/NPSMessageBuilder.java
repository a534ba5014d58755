/*
 * Holds an NPS score, a showing count and a submission time, and turns them into a ReportMessage
 * of type Nps. The nps.* values are filled in by loadValues, where the submission time is also
 * converted to a UTC string.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class NPSMessageBuilder implements MessageBuilder {

    private final Integer score;
    private final Integer showingCount;
    private final long timeSubmitted;

    public NPSMessageBuilder(Integer score, Integer showingCount, long timeSubmitted) {
        this.score = score;
        this.showingCount = showingCount;
        this.timeSubmitted = timeSubmitted;
    }

    @Override
    public ReportMessage build(Licensing.SDKLicenseInfo sdkInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
        // The anonymous subclass reads this builder's final fields, so every message built from
        // one builder carries the same three values whatever metadata is passed in.
        return new ReportMessage(MessageType.Nps, sdkInfo, userMetadata, jRebelMetadata) {
            @Override
            protected ValueCollection loadValues() {
                ValueCollection values = new ValueCollection();
                // score and showingCount are boxed Integers and are handed to the collection
                // unchanged, null included.
                values.add("nps.score", score);
                values.add("nps.showing-count", showingCount);
                values.add("nps.time-submitted", StatisticsMessage.toUtcTimeString(timeSubmitted));
                return values;
            }
        };
    }
}
