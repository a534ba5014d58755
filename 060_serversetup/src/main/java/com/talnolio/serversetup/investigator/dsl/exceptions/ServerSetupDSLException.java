package com.talnolio.serversetup.investigator.dsl.exceptions;

/**
 * A step of the server investigation failed.
 */
public class ServerSetupDSLException extends RuntimeException {

  public ServerSetupDSLException(String message) {
    super(message);
  }
}
