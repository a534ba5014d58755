/*
 * Builds an alias report message from license info and settles, once at construction, whether
 * aliasing applies. The decision reads a preferences flag that markAliased stores. Once that flag
 * is stored, messages created later resolve to ALREADY_ALIASED. The message body holds at most one
 * value, the license e-mail as previousId.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage$ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class AliasMessage extends ReportMessage {


  /**
   * This property's sole purpose is to make sure we send the aliasing GUID only once
   */
  private static final String ALIAS_GUID_SENT = "alias-guid-sent";
  private final AliasMessage$ShouldAliasResponse response;
  private final Preferences preferences;

  public AliasMessage(Licensing$SDKLicenseInfo info, Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super(MessageType.Alias, info, userMetadata, jRebelMetadata);
    this.preferences = preferences;
    // The response is computed only here, so a flag stored later by markAliased does not change
    // this instance's answer.
    this.response = findResponse();
  }

  private boolean alreadyAliased() {
    return preferences.get(ALIAS_GUID_SENT) != null;
  }

  public void markAliased() {
    if (!alreadyAliased()) {
      preferences.put(ALIAS_GUID_SENT, "true");
    }
  }


  /**
   * Checks run in order and the first match wins: a remoting license is tested before the stored
   * flag, and the flag before the null-license case. Source 1 gives MYJREBEL, and any source other
   * than 4 or 5 gives LICENSE_SERVER. OK is reached only by a source 4 or 5, single-seat license
   * that has an e-mail.
   */
  private AliasMessage$ShouldAliasResponse findResponse() {
    if (info != null && info.isLicenseSourceRemoting()) {
      return AliasMessage$ShouldAliasResponse.REMOTING_LICENSE;
    }

    if (alreadyAliased()) {
      return AliasMessage$ShouldAliasResponse.ALREADY_ALIASED;
    }

    if (info == null) {
      return AliasMessage$ShouldAliasResponse.NO_LICENSE;
    }

    if (info.getLicenseSource() == 1) {
      return AliasMessage$ShouldAliasResponse.MYJREBEL;
    }

    if (info.getLicenseSource() != 4
        && info.getLicenseSource() != 5) {
      return AliasMessage$ShouldAliasResponse.LICENSE_SERVER;
    }

    if (!isSingleSeat(info)) {
      return AliasMessage$ShouldAliasResponse.MULTISEAT;
    }

    if (info.getEMail() == null) {
      return AliasMessage$ShouldAliasResponse.OTHER;
    }

    return AliasMessage$ShouldAliasResponse.OK;
  }


  private boolean isSingleSeat(Licensing$SDKLicenseInfo info) {
    if (info.areSeatsUnlimited()) {
      return false;
    }

    final Integer numberOfSeats = info.getNumberOfSeats();
    // Unlimited or unknown (null) seat counts both count as multi-seat; only exactly one seat
    // passes.
    return numberOfSeats != null && numberOfSeats == 1;
  }

  public AliasMessage$ShouldAliasResponse shouldAlias() {
    return response;
  }

  @Override
  protected ReportMessage$ValueCollection loadValues() {
    return aliasValues();
  }

  /**
   * Puts the license e-mail, if any, as the previous id.
   */
  private ReportMessage$ValueCollection aliasValues() {
    ReportMessage$ValueCollection collection = new ReportMessage$ValueCollection();
    // Assumes info is non-null, unlike findResponse, which tolerates a null info.
    String eMail = info.getEMail();
    if (eMail != null) {
      collection.add("previousId", eMail);
    }
    return collection;
  }

}
