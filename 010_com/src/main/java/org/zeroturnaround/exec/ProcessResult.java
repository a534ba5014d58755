package org.zeroturnaround.exec;

import java.io.UnsupportedEncodingException;

/**
 * The exit value and, if it was read, the output of a finished process.
 */
public class ProcessResult {

  private final int exitValue;
  private final byte[] output;

  public ProcessResult(int exitValue, byte[] output) {
    this.exitValue = exitValue;
    this.output = output;
  }

  public int exitValue() {
    return exitValue;
  }

  /**
   * @return the output, or <code>null</code> if it was not read.
   */
  public byte[] output() {
    return output;
  }

  public String outputString(String charset) throws UnsupportedEncodingException {
    return output == null ? null : new String(output, charset);
  }
}
