package com.talnolio.serversetup.cli.terminal;

import java.io.IOException;

/**
 * Asks the user to confirm a step of the server setup.
 */
public interface UserAcknowledger {

  /**
   * True when the user accepts the request.
   */
  boolean getAcknowledgeFromUser(String request) throws IOException;
}
