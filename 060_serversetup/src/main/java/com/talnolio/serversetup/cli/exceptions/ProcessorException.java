package com.talnolio.serversetup.cli.exceptions;

/**
 * A server setup run that could not be done (unknown server, missing domain, no modifier).
 */
public class ProcessorException extends Exception {

  public ProcessorException(String message) {
    super(message);
  }
}
