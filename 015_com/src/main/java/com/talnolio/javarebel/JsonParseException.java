/*
 * Checked exception that carries a message together with the exception that caused it.
 */
package com.talnolio.javarebel;

public class JsonParseException extends Exception {
  private static final long serialVersionUID = 1L;

  public JsonParseException(String message, Exception cause) {
    super(message, cause);
  }
}
