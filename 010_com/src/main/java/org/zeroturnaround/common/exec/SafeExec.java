/*
 * Runs external commands through the process executor library and returns the exit code with the
 * captured stdout and stderr. An instance holds the charset, optional timeout and working
 * directory used by every run; exec decodes stdout to a string, while execBinOut keeps it as raw
 * bytes. A non-zero exit reported as InvalidExitValueException still becomes a result, while
 * interruption or timeout surfaces as IOException. The static execute helpers use a fresh instance
 * with no timeout, no working directory set and the platform default charset.
 */
package org.zeroturnaround.common.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

public class SafeExec {

    /**
     * Empty map used by the overloads that take no environment argument.
     */
    public static final Map<String, String> EMPTY_ENV = Collections.emptyMap();

    /**
     * Result of a finished run with stdout and stderr already decoded to strings.
     */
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
         * Trims the whole output first so a trailing newline does not yield an empty last line;
         * for example "a\nb\n" gives "b", and output with no newline is returned trimmed and
         * whole.
         */
        public String lastLineOfOutput() {
            String trimmed = output.trim();
            int lastLine = trimmed.lastIndexOf('\n');
            return (lastLine > -1) ? trimmed.substring(lastLine + 1).trim() : trimmed;
        }
    }

    /**
     * Same as ExecResult, except that stdout is kept as the raw byte array.
     */
    public static class BinExecResult {

        public final int exitCode;
        public final byte[] output;
        public final String errorOutput;

        public BinExecResult(int exitCode, byte[] output, String errorOutput) {
            this.exitCode = exitCode;
            this.output = output;
            this.errorOutput = errorOutput;
        }
    }
    private final String charset;

    /**
     * Defaults to 0; zero or any negative value means no timeout is set on the executor.
     */
    private long timeOutInMs;

    private File workDir;

    public SafeExec(String charset) {
        this.charset = charset;
    }

    public SafeExec setTimeOutInMs(long timeOut) {
        this.timeOutInMs = timeOut;
        return this;
    }

    /**
     * @param workDir the directory to run in, or null for the current one.
     */
    public SafeExec setWorkDir(File workDir) {
        this.workDir = workDir;
        return this;
    }

    private ProcessExecutor createExecutor(Map<String, String> env, String[] cmdArray, ByteArrayOutputStream error) {
        // Stdout is collected by the library into the ProcessResult, while stderr goes into the
        // caller's buffer so mapResult can decode it with the same charset.
        ProcessExecutor executor = new ProcessExecutor().environment(env).command(cmdArray).directory(workDir).readOutput(true).redirectError(error);
        if (timeOutInMs > 0) executor.timeout(timeOutInMs, TimeUnit.MILLISECONDS);
        return executor;
    }

    public static ExecResult execute(String... cmdArray) throws IOException {
        return execute(EMPTY_ENV, cmdArray);
    }

    public static ExecResult execute(Map<String, String> env, String... cmdArray) throws IOException {
        // A null charset makes the mapping fall back to the platform default.
        return new SafeExec(null).exec(env, cmdArray);
    }

    public ExecResult exec(String... cmdArray) throws IOException {
        return exec(EMPTY_ENV, cmdArray);
    }

    public ExecResult exec(Map<String, String> env, String... cmdArray) throws IOException {
        ByteArrayOutputStream error = new ByteArrayOutputStream();
        try {
            ProcessResult result = createExecutor(env, cmdArray, error).execute();
            return mapResult(result, error);
        } catch (InvalidExitValueException e1) {
            // The exception carries the finished process result, so the exit code and output are
            // returned just as for an accepted exit.
            return mapResult(e1.result(), error);
        } catch (InterruptedException e1) {
            // Interruption and timeout are rethrown as IOException carrying only the original
            // message.
            throw new IOException(e1.getMessage());
        } catch (TimeoutException e1) {
            throw new IOException(e1.getMessage());
        }
    }

    private ExecResult mapResult(ProcessResult result, ByteArrayOutputStream error) throws UnsupportedEncodingException {
        // With no charset, both streams are decoded with the platform default, which is also what
        // ByteArrayOutputStream.toString() without arguments uses.
        String stdOut = result.outputString(charset != null ? charset : Charset.defaultCharset().name());
        String errOut = (charset != null) ? error.toString(charset) : error.toString();
        int exitVal = result.exitValue();
        return new ExecResult(exitVal, stdOut, errOut);
    }

    /**
     * Same flow as exec, but stdout stays as bytes for binary output; only stderr is decoded to
     * text.
     */
    public BinExecResult execBinOut(Map<String, String> env, String... cmdArray) throws IOException {
        ByteArrayOutputStream error = new ByteArrayOutputStream();
        try {
            ProcessResult result = createExecutor(env, cmdArray, error).execute();
            return mapResultBinOut(result, error);
        } catch (InvalidExitValueException e1) {
            return mapResultBinOut(e1.result(), error);
        } catch (InterruptedException e1) {
            throw new IOException(e1.getMessage());
        } catch (TimeoutException e1) {
            throw new IOException(e1.getMessage());
        }
    }

    private BinExecResult mapResultBinOut(ProcessResult result, ByteArrayOutputStream error) throws UnsupportedEncodingException {
        String errOut = (charset != null) ? error.toString(charset) : error.toString();
        int exitVal = result.exitValue();
        return new BinExecResult(exitVal, result.output(), errOut);
    }
}
