package org.zeroturnaround.exec;

/**
 * Thrown for a process that exited with a value that is not allowed; it carries the result.
 */
public class InvalidExitValueException extends RuntimeException {

  private final transient ProcessResult result;

  public InvalidExitValueException(String message, ProcessResult result) {
    super(message);
    this.result = result;
  }

  public ProcessResult result() {
    return result;
  }
}
