/*
 * A log request that carries a message with a raw byte payload for the given appenders, plus an
 * alwaysWrite flag.
 */
package com.talnolio.javarebel;

public class BytesLogRequest extends LogRequest {

  public final byte[] data;
  public final String message;
  public final boolean alwaysWrite;

  BytesLogRequest(LogAppender[] appenders, String message, byte[] data, boolean alwaysWrite) {
    super(appenders);
    this.message = message;
    this.data = data;
    this.alwaysWrite = alwaysWrite;
  }
}
