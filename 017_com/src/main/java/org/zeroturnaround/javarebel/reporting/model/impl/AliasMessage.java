package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.javarebel.EnumBase;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage.ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * The following properties are available for client to query does it make sense to suggest to alias two clients.
 * Calling the method {@link #markAliased()} makes further {@link AliasMessage}s report {@link ShouldAliasResponse#ALREADY_ALIASED}.
 */
public class AliasMessage extends ReportMessage {

  private static final String ALIAS_GUID_SENT = "alias-guid-sent";

  private final ShouldAliasResponse response;
  private final Preferences preferences;

  public AliasMessage(Licensing.SDKLicenseInfo info, Preferences preferences, UserMetadata user, JRebelMetadata jRebel) {
    super(MessageType.Alias, info, user, jRebel);
    this.preferences = preferences;
    // The response is fixed at construction. markAliased affects only AliasMessages created
    // afterwards.
    this.response = findResponse();
  }

  private boolean alreadyAliased() {
    String value = preferences.get(ALIAS_GUID_SENT);
    // Any stored value counts as aliased, not only "true".
    boolean aliased = value != null;
    return aliased;
  }

  /**
   * Records in the preferences that the alias was already sent.
   */
  public void markAliased() {
    if (!alreadyAliased()) {
      preferences.put(ALIAS_GUID_SENT, "true");
    }
  }

  private ShouldAliasResponse findResponse() {
    // Order matters. Remoting outranks already-aliased, already-aliased outranks no license, and
    // the null check must precede every getLicenseSource call.
    if (info != null && info.isLicenseSourceRemoting()) {
      return ShouldAliasResponse.REMOTING_LICENSE;
    }
    else if (alreadyAliased()) {
      return ShouldAliasResponse.ALREADY_ALIASED;
    }
    else if (info == null) {
      return ShouldAliasResponse.NO_LICENSE;
    }
    else if (info.getLicenseSource() == 1) {
      return ShouldAliasResponse.MYJREBEL;
    }
    else if (info.getLicenseSource() == 4 || info.getLicenseSource() == 5) {
      // For these sources, multi-seat or unlimited gives MULTISEAT, single-seat without email
      // gives OTHER, and single-seat with email gives OK.
      if (!isSingleSeat(info)) {
        return ShouldAliasResponse.MULTISEAT;
      }
      else if (info.getEMail() == null) {
        return ShouldAliasResponse.OTHER;
      }
      else {
        return ShouldAliasResponse.OK;
      }
    }
    // Every other license source code ends here.
    return ShouldAliasResponse.LICENSE_SERVER;
  }

  /**
   * Check if the license has exactly one seat; unlimited seats count as more than one.
   */
  private boolean isSingleSeat(Licensing.SDKLicenseInfo info) {
    if (info.areSeatsUnlimited()) {
      return false;
    }
    Integer seats = Integer.valueOf(info.getNumberOfSeats());
    // A null seat count is treated as not single-seat. Unboxing happens only after the null check.
    return seats != null && seats == 1;
  }

  /**
   * @return an instance of {@link ShouldAliasResponse} which will help you to decide
   * exactly does it make sense to suggest to alias two clients.
   */
  public ShouldAliasResponse shouldAlias() {
    return response;
  }

  protected ValueCollection loadValues() {
    return aliasValues();
  }

  private ValueCollection aliasValues() {
    ValueCollection vc = new ValueCollection();

    // Requires a non-null info. Without an email the collection stays empty.
    String email = info.getEMail();
    if (email != null) {
      vc.add("previousId", email);
    }

    return vc;
  }

  /**
   * Explains why aliasing is or is not suggested, and whether the reason should be reported.
   */
  public static final class ShouldAliasResponse extends EnumBase {

    /**
     * Only OK proposes an alias. MULTISEAT, LICENSE_SERVER, OTHER and MYJREBEL are the responses
     * to report.
     */
    public static final ShouldAliasResponse OK = new ShouldAliasResponse("OK", 0, "OK", true, false);
    public static final ShouldAliasResponse REMOTING_LICENSE = new ShouldAliasResponse("REMOTING_LICENSE", 1, "remoting license", false, false);
    public static final ShouldAliasResponse ALREADY_ALIASED = new ShouldAliasResponse("ALREADY_ALIASED", 2, "already aliased", false, false);
    public static final ShouldAliasResponse NO_LICENSE = new ShouldAliasResponse("NO_LICENSE", 3, "no license", false, false);
    public static final ShouldAliasResponse MULTISEAT = new ShouldAliasResponse("MULTISEAT", 4, "multiseat license", false, true);
    public static final ShouldAliasResponse LICENSE_SERVER  = new ShouldAliasResponse("LICENSE_SERVER", 5, "license server", false, true);
    public static final ShouldAliasResponse OTHER  = new ShouldAliasResponse("OTHER", 6, "other", false, true);
    public static final ShouldAliasResponse MYJREBEL  = new ShouldAliasResponse("MYJREBEL", 7, "MyJRebel", false, true);

    private final String msg;
    private final boolean shouldAlias;
    private final boolean shouldReportIssue;

    /**
     * The array order must match the ordinal passed to each constant.
     */
    private static final ShouldAliasResponse[] $VALUES = {OK, REMOTING_LICENSE, ALREADY_ALIASED, NO_LICENSE, MULTISEAT,
        LICENSE_SERVER, OTHER, MYJREBEL};

    public static ShouldAliasResponse[] values() throws CloneNotSupportedException {
      // Cloning returns a copy, so callers cannot reorder the shared array. Cloning an array never
      // throws the declared exception.
      return (ShouldAliasResponse[]) $VALUES.clone();
    }

    public static ShouldAliasResponse valueOf(String name) {
      return (ShouldAliasResponse) EnumBase.valueOf(ShouldAliasResponse.class, name);
    }

    private ShouldAliasResponse(String name, int ordinal, String msg, boolean shouldAlias, boolean shouldReportIssue) {
      super(name, ordinal);
      this.msg = msg;
      this.shouldAlias = shouldAlias;
      this.shouldReportIssue = shouldReportIssue;
    }

    public String getMessage() {
      return msg;
    }

    /**
     * @return true if it makes sense to propose alias to client, else false.
     */
    public boolean shouldAlias() {
      return shouldAlias;
    }

    /**
     * @return true is it makes sense to report this {@link ShouldAliasResponse} to backend, else false.
     */
    public boolean shouldReportIssue() {
      return shouldReportIssue;
    }
  }
}
