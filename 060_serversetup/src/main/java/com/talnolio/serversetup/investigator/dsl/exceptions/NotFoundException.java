package com.talnolio.serversetup.investigator.dsl.exceptions;

/**
 * A file or folder that the investigation looked for is not there.
 */
public class NotFoundException extends ServerSetupDSLException {

  public NotFoundException(String message) {
    super(message);
  }
}
