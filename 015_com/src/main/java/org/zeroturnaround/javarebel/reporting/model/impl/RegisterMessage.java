/*
 * Builds the lean Register message: system properties, the license GUID and IDE identifiers. It
 * leaves out the license/JVM, statistics and consent sections that the other builders add.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class RegisterMessage {
  public static ReportMessage create(final SDKLicenseInfo licensingInfo, final UserMetadata userMetadata, final JRebelMetadata libraryInfo) {
    final ReportMessage message = new ReportMessage(MessageType.Register, licensingInfo);

    StatisticsMessage.systemPropertyValues(message);

    // This chain relies on add and remove returning the message. native-agent, set by
    // systemPropertyValues just above, is removed at the end.
    message.add("guid", licensingInfo.getGuid())
           .add("ide-product", userMetadata.ideProduct)
           .add("ide-version", userMetadata.ideVersion)
           .add("ide-plugin-version", userMetadata.idePluginVersion)
           .remove("native-agent");

    return message;
  }
}
