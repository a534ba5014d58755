// Compile-only stand-in for the IntelliJ platform class com.intellij.util.IncorrectOperationException in its newer,
// unchecked form (a RuntimeException) that replaces the checked openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.util;

public class IncorrectOperationException extends RuntimeException {

  public IncorrectOperationException() {
  }

  public IncorrectOperationException(String message) {
    super(message);
  }

  public IncorrectOperationException(String message, Throwable cause) {
    super(message, cause);
  }
}
