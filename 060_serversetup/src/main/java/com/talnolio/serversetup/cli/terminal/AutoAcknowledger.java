package com.talnolio.serversetup.cli.terminal;

/**
 * Accepts every request without asking.
 */
public class AutoAcknowledger implements UserAcknowledger {

  public boolean getAcknowledgeFromUser(String request) {
    return true;
  }
}
