/*
 * Same fields and TRACK category as ActivateReport, but sent under the name retry.
 */
package com.talnolio.javarebel;

public class RetryReport extends ActivateReport {

  public RetryReport(License session) {
    super(session);
  }

  public String getName() {
    return "retry";
  }
}
