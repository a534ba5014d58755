package com.talnolio.jrebel.remoting.configuration;

/**
 * rebel.xml or rebel-remote.xml of a module cannot be used for remoting.
 */
public class ConfigurationError extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ConfigurationError(String message) {
    super(message);
  }

  public ConfigurationError(String message, Throwable cause) {
    super(message, cause);
  }
}
