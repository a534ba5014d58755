// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.model.ExternalSystemException
// (newer than openapi 7.0.3); the IDE provides the real one. A failure reported by an external build system.
package com.intellij.openapi.externalSystem.model;

public class ExternalSystemException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ExternalSystemException(String message) {
    super(message);
  }

  public ExternalSystemException(String message, Throwable cause) {
    super(message, cause);
  }
}
