package com.talnolio.serversetup.investigator.dsl.exceptions;

/**
 * The server setup has no scripts for this operating system.
 */
public class UnsupportedOSException extends ServerSetupDSLException {

  public UnsupportedOSException(String message) {
    super(message);
  }
}
