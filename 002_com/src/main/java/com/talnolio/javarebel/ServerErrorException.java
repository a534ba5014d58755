package com.talnolio.javarebel;

/**
 * The license server answered with an HTTP error status, for example on an endpoint it lacks.
 */
class ServerErrorException extends LicensingException {

  private static final long serialVersionUID = 1L;

  ServerErrorException(String message) {
    super(message);
  }
}
