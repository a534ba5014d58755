/*
 * Unchecked failure to locate or read version data; ServerDetector treats it as a rule that did
 * not match and tries the next one.
 */
package com.talnolio.javarebel;

public class VersionReadException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public VersionReadException() {
    super();
  }

  public VersionReadException(String message) {
    super(message);
  }

  public VersionReadException(Throwable cause) {
    super(cause);
  }

  public VersionReadException(String message, Throwable cause) {
    super(message, cause);
  }
}
