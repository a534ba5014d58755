package com.talnolio.jrebel.remoting;

/**
 * Failure of a remoting operation on the IDE side.
 */
public class RemotingException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public enum ErrorCode {
    INVALID_URL,
    IO_EXCEPTION,
    ERR_IO_EXCEPTION,
    ERR_MISSING_TRANSACTION_ID,
    ERR_MISSING_DEPLOYMENT_ID,
    ERR_DUPLICATE_DEPLOYMENT_ID,
    ERR_UNKNOWN_REBEL_ID,
    ERR_UNKNOWN_REBEL_HASH,
    ERR_NO_VALID_LICENSE,
    ERR_UPLOAD_FAILED,
    ERR_COMMIT_FAILED,
    ERR_ROLLBACK_FAILED
  }

  private final ErrorCode errorCode;
  private final boolean serverResponse;
  private final String serverVersion;

  public RemotingException(String message) {
    this(null, message, null, false, null);
  }

  public RemotingException(String message, Throwable cause) {
    this(null, message, cause, false, null);
  }

  public RemotingException(ErrorCode errorCode) {
    this(errorCode, errorCode.name(), null, false, null);
  }

  public RemotingException(ErrorCode errorCode, String message, Throwable cause) {
    this(errorCode, message, cause, false, null);
  }

  /**
   * An error that the server answered with.
   *
   * @param serverVersion the version that the server sent with its answer, null when it sent none
   */
  public RemotingException(ErrorCode errorCode, String serverVersion) {
    this(errorCode, errorCode.name(), null, true, serverVersion);
  }

  private RemotingException(ErrorCode errorCode, String message, Throwable cause, boolean serverResponse, String serverVersion) {
    super(message, cause);
    this.errorCode = errorCode;
    this.serverResponse = serverResponse;
    this.serverVersion = serverVersion;
  }

  /**
   * An error that the server answered with: the code is the server's response when it names one
   * of {@link ErrorCode}, and the message is the server's message, else its response.
   */
  public static RemotingException fromServerResponse(String rebelResponse, String message, String serverVersion) {
    ErrorCode code = null;
    for (ErrorCode c : ErrorCode.values()) {
      if (c.name().equals(rebelResponse)) {
        code = c;
      }
    }
    String text = message == null || message.length() == 0 ? String.valueOf(rebelResponse) : message;
    return new RemotingException(code, text, null, true, serverVersion);
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  /**
   * True when the server answered with an error but gave no version: such a server predates
   * versioned answers, and the user should update it.
   */
  public boolean shouldShowUpgradeWarning() {
    return serverResponse && (serverVersion == null || serverVersion.trim().isEmpty());
  }
}
