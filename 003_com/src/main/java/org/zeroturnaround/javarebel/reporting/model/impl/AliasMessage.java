/*
 * Builds the "alias" report message and decides at construction whether the user should be
 * aliased. findResponse checks the license info and the "alias-guid-sent" preference to pick a
 * ShouldAliasResponse, which shouldAlias() returns. markAliased() stores that preference, so
 * instances built later on the same preferences answer ALREADY_ALIASED. fillValues sends only the
 * license e-mail, as "previousId".
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.javarebel.tN;

import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/** Report message for user aliasing. */
public class AliasMessage extends ReportMessage {

  private static final String ALIAS_GUID_SENT = "alias-guid-sent";

  private final AliasMessage$ShouldAliasResponse response;
  private final String email;
  private final Preferences preferences;

  public AliasMessage(Licensing$SDKLicenseInfo info, Preferences preferences,
      UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("alias", MessageType.Alias, info, userMetadata, jRebelMetadata);
    this.email = info != null ? info.getEMail() : null;
    this.preferences = preferences;
    this.response = findResponse();
  }

  private boolean alreadyAliased() {
    // Any stored value counts, not only "true".
    return preferences.get(ALIAS_GUID_SENT) != null;
  }

  public void markAliased() {
    if (!alreadyAliased()) {
      preferences.put(ALIAS_GUID_SENT, "true");
    }
  }

  private AliasMessage$ShouldAliasResponse findResponse() {
    // Checks run in priority order. A remoting license wins even when the flag is set, and the
    // null-info check comes after the flag, so an already-aliased user with no license gets
    // ALREADY_ALIASED. Example: source 4, one seat and a null e-mail give OTHER.
    if (info != null && info.isLicenseSourceRemoting()) {
      return AliasMessage$ShouldAliasResponse.REMOTING_LICENSE;
    } else if (alreadyAliased()) {
      return AliasMessage$ShouldAliasResponse.ALREADY_ALIASED;
    } else if (info == null) {
      return AliasMessage$ShouldAliasResponse.NO_LICENSE;
    } else if (info.getLicenseSource() == 1) {
      return AliasMessage$ShouldAliasResponse.MYJREBEL;
    } else if (info.getLicenseSource() == 4 || info.getLicenseSource() == 5) {
      if (!isSingleSeat(info)) {
        return AliasMessage$ShouldAliasResponse.MULTISEAT;
      } else {
        return info.getEMail() == null ? AliasMessage$ShouldAliasResponse.OTHER : AliasMessage$ShouldAliasResponse.OK;
      }
    } else {
      return AliasMessage$ShouldAliasResponse.LICENSE_SERVER;
    }
  }

  /**
   * Unlimited seats count as not single-seat. Otherwise exactly one seat is required, and a null
   * converted count also fails the check.
   */
  private boolean isSingleSeat(Licensing$SDKLicenseInfo info) {
    if (info.areSeatsUnlimited()) {
      return false;
    }
    Integer seats = tN.a(info.getNumberOfSeats());
    return seats != null && seats == 1;
  }

  public AliasMessage$ShouldAliasResponse shouldAlias() {
    return response;
  }

  @Override
  protected void fillValues() {
    if (email != null) {
      addValue("previousId", email);
    }
  }
}
