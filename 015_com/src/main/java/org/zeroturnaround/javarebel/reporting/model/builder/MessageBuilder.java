/*
 * Declares one operation that combines license info, user metadata and library metadata into a
 * ReportMessage, leaving the choice of fields to each implementation.
 */
package org.zeroturnaround.javarebel.reporting.model.builder;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public interface MessageBuilder {
  ReportMessage build(final Licensing.SDKLicenseInfo licensingInfo, final UserMetadata userMetadata, final JRebelMetadata libraryInfo);
}
