/*
 * Checked exception that carries only a message; it is thrown when no accessor method can be found
 * for a field.
 */
package com.talnolio.javarebel;

class MethodLookupException extends Exception {
  private static final long serialVersionUID = 1L;
  MethodLookupException(String message) {
    super(message);
  }
}
