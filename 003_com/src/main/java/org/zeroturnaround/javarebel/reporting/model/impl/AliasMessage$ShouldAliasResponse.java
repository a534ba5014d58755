/*
 * Defines the fixed set of outcomes of the alias decision that AliasMessage makes. Each outcome
 * carries a readable message, whether aliasing should go ahead and whether the outcome should be
 * reported as an issue. The constants are built once as static fields, kept in VALUES, and handed
 * out through values() and valueOf(). Only OK allows aliasing, and MULTISEAT, LICENSE_SERVER,
 * OTHER and MYJREBEL are the only outcomes flagged for issue reporting.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.javarebel.tx;

@SuppressWarnings("synthetic-access")
public final class AliasMessage$ShouldAliasResponse extends tx {

  public static final AliasMessage$ShouldAliasResponse OK = new AliasMessage$ShouldAliasResponse(
    "OK", 0, "OK", true, false);
  public static final AliasMessage$ShouldAliasResponse REMOTING_LICENSE = new AliasMessage$ShouldAliasResponse(
    "REMOTING_LICENSE", 1, "remoting license", false, false);
  public static final AliasMessage$ShouldAliasResponse ALREADY_ALIASED = new AliasMessage$ShouldAliasResponse(
    "ALREADY_ALIASED", 2, "already aliased", false, false);
  public static final AliasMessage$ShouldAliasResponse NO_LICENSE = new AliasMessage$ShouldAliasResponse(
    "NO_LICENSE", 3, "no license", false, false);
  public static final AliasMessage$ShouldAliasResponse MULTISEAT = new AliasMessage$ShouldAliasResponse(
    "MULTISEAT", 4, "multiseat license", false, true);
  public static final AliasMessage$ShouldAliasResponse LICENSE_SERVER = new AliasMessage$ShouldAliasResponse(
    "LICENSE_SERVER", 5, "license server", false, true);
  public static final AliasMessage$ShouldAliasResponse OTHER = new AliasMessage$ShouldAliasResponse(
    "OTHER", 6, "other", false, true);
  public static final AliasMessage$ShouldAliasResponse MYJREBEL = new AliasMessage$ShouldAliasResponse(
    "MYJREBEL", 7, "MyJRebel", false, true);

  private final String msg;
  private final boolean shouldAlias;
  private final boolean shouldReportIssue;

  /**
   * Listed in the same order as the ordinals 0 to 7 passed to the constructors.
   */
  private static final AliasMessage$ShouldAliasResponse[] VALUES = {
    OK, REMOTING_LICENSE, ALREADY_ALIASED, NO_LICENSE, MULTISEAT, LICENSE_SERVER, OTHER, MYJREBEL};

  public static AliasMessage$ShouldAliasResponse[] values() throws CloneNotSupportedException {
    // Returns a copy, so callers cannot reorder or replace entries in the shared array.
    return (AliasMessage$ShouldAliasResponse[]) VALUES.clone();
  }

  public static AliasMessage$ShouldAliasResponse valueOf(String name) {
    return (AliasMessage$ShouldAliasResponse) tx.valueOf(AliasMessage$ShouldAliasResponse.class, name);
  }

  private AliasMessage$ShouldAliasResponse(String name, int ordinal, String msg,
      boolean shouldAlias, boolean shouldReportIssue) {
    super(name, ordinal);
    this.msg = msg;
    this.shouldAlias = shouldAlias;
    this.shouldReportIssue = shouldReportIssue;
  }

  /**
   * This text becomes the "reason" value in AliasIssueMessage.
   */
  public String getMessage() {
    return msg;
  }

  public boolean shouldAlias() {
    return shouldAlias;
  }
  public boolean shouldReportIssue() {
    return shouldReportIssue;
  }
}
