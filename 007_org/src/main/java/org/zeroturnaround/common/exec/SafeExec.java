/*
 * Runs an external command through ProcessExecutor and returns its exit code, standard output and
 * error output as an ExecResult. Standard output is read by the executor and decoded as UTF-8,
 * while error output is redirected into a byte buffer and decoded with the charset given to the
 * constructor. The static execute methods use the default charset and set no timeout.
 */
package org.zeroturnaround.common.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

/**
 * Runs a command through {@link ProcessExecutor} and collects its exit code,
 * standard output and error output.
 */
public class SafeExec {

  private static final Map<String, String> EMPTY_ENV = Collections.emptyMap();

  public static class ExecResult {

    public final int exitCode;
    public final String output;
    public final String errorOutput;

    public ExecResult(int exitCode, String output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }

    /**
     * Example: output "a\nb\n  c \n" trims to "a\nb\n  c", the last newline comes just before "
     * c", and the result is "c"; output without a newline comes back whole, trimmed.
     */
    public String lastLineOfOutput() {
      final String trimmed = output.trim();
      final int lastLine = trimmed.lastIndexOf('\n');
      return lastLine > -1 ? trimmed.substring(lastLine + 1).trim() : trimmed;
    }

  }

  private final String charset;
  /**
   * Zero, the default, or any negative value leaves the executor without a timeout.
   */
  private long timeOutInMs;

  /**
   * @param charset charset used for converting the error output to a string (null means default charset is used).
   */
  public SafeExec(String charset) {
    this.charset = charset;
  }

  public SafeExec setTimeOutInMs(long timeOut) {
    this.timeOutInMs = timeOut;
    return this;
  }

  public static ExecResult execute(String... cmdArray) throws IOException {
    return execute(EMPTY_ENV, cmdArray);
  }

  public static ExecResult execute(Map<String, String> env, String... cmdArray) throws IOException {
    return new SafeExec(null).exec(env, cmdArray);
  }

  public ExecResult exec(String... cmdArray) throws IOException {
    return exec(EMPTY_ENV, cmdArray);
  }

  public ExecResult exec(Map<String, String> env, String... cmdArray) throws IOException {
    final ByteArrayOutputStream error = new ByteArrayOutputStream();
    try {
      final ProcessExecutor executor = createExecutor(env, cmdArray, error);
      final ProcessResult result = executor.execute();
      return mapResult(result, error);
    }
    catch (InvalidExitValueException e) {
      return mapResult(e.getResult(), error);
    }
    catch (InterruptedException | TimeoutException e) {
      // Interruption and timeout both surface as an IOException carrying only the message text.
      throw new IOException(e.getMessage());
    }
  }

  private ProcessExecutor createExecutor(Map<String, String> env, String[] cmdArray, ByteArrayOutputStream error) {
    final ProcessExecutor executor = new ProcessExecutor()
      .environment(env)
      .command(cmdArray)
      .readOutput(true)
      .redirectError(error);
    if (timeOutInMs > 0) executor.timeout(timeOutInMs, TimeUnit.MILLISECONDS);
    return executor;
  }

  private ExecResult mapResult(ProcessResult result, ByteArrayOutputStream error) throws UnsupportedEncodingException {
    final String stdOut = result.outputUTF8();
    final String errOut = charset != null? error.toString(charset) : error.toString();
    final int exitVal = result.getExitValue();
    return new ExecResult(exitVal, stdOut, errOut);
  }

}
