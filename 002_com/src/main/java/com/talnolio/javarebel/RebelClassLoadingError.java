package com.talnolio.javarebel;

/**
 * Extends the standard {@link NoClassDefFoundError} without adding new state.
 */
public class RebelClassLoadingError extends NoClassDefFoundError {
  
  private static final long serialVersionUID = 1L;

  /**
   * As a NoClassDefFoundError, it is caught by any handler for that type or for LinkageError.
   */
  public RebelClassLoadingError(String message) {
    super(message);
  }
}
