/*
 * Shared StateTransfer logger that both state transfer classes use.
 */
package com.talnolio.javarebel;

public class StateTransferLog {

  public static final RebelLogger log = RebelLogger.getInstance("StateTransfer");

}
