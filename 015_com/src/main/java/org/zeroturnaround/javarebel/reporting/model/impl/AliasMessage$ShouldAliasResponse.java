/*
 * Lists the outcomes of deciding whether to send an alias message. Each outcome carries a readable
 * message, whether aliasing should proceed and whether the outcome should be reported as an issue.
 * Only OK allows aliasing, and only the last four constants are flagged for reporting.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

public enum AliasMessage$ShouldAliasResponse {OK("OK", true, false),
    REMOTING_LICENSE("remoting license", false, false),
    ALREADY_ALIASED("already aliased", false, false),
    NO_LICENSE("no license", false, false),
    MULTISEAT("multiseat license", false, true),
    LICENSE_SERVER("license server", false, true),
    OTHER("other", false, true),
    MYJREBEL("MyJRebel", false, true),
    ;

    private final String msg;
    private final boolean shouldAlias;
    private final boolean shouldReportIssue;

    private AliasMessage$ShouldAliasResponse(String msg, boolean shouldAlias, boolean shouldReportIssue) {
      this.msg = msg;
      this.shouldAlias = shouldAlias;
      this.shouldReportIssue = shouldReportIssue;
    }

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
