package com.talnolio.javarebel;

/**
 * Thrown when no accessor method is found for a field.
 */
class FieldAccessException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * MethodFieldAccessor catches this and falls back to direct field access.
   */
  FieldAccessException(String message) {
    super(message);
  }

}
