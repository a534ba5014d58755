package org.zeroturnaround.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.zeroturnaround.exec.stop.DestroyProcessStopper;
import org.zeroturnaround.exec.stop.ProcessStopper;

/**
 * Runs an external process and waits for it: its output is kept in memory, its error output is
 * copied to a stream, and it is stopped when it runs longer than the time out. Any exit value is
 * accepted.
 */
public class ProcessExecutor {

  private final List<String> command = new ArrayList<String>();
  private final Map<String, String> environment = new HashMap<String, String>();
  private File directory;
  private boolean readOutput;
  private OutputStream errorStream;
  private long timeoutMillis;
  private final ProcessStopper stopper = DestroyProcessStopper.INSTANCE;

  public ProcessExecutor command(String... command) {
    this.command.clear();
    this.command.addAll(Arrays.asList(command));
    return this;
  }

  /**
   * Adds the variables to the environment that the process inherits.
   */
  public ProcessExecutor environment(Map<String, String> env) {
    if (env != null)
      environment.putAll(env);
    return this;
  }

  public ProcessExecutor directory(File directory) {
    this.directory = directory;
    return this;
  }

  /**
   * Whether the output is kept in memory for {@link ProcessResult#output()}.
   */
  public ProcessExecutor readOutput(boolean readOutput) {
    this.readOutput = readOutput;
    return this;
  }

  public ProcessExecutor redirectError(OutputStream errorStream) {
    this.errorStream = errorStream;
    return this;
  }

  public ProcessExecutor timeout(long timeout, TimeUnit unit) {
    this.timeoutMillis = unit.toMillis(timeout);
    return this;
  }

  public ProcessResult execute() throws IOException, InterruptedException, TimeoutException {
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.environment().putAll(environment);
    if (directory != null)
      builder.directory(directory);
    Process process = builder.start();
    process.getOutputStream().close();

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    Thread outPump = pump(process.getInputStream(), readOutput ? output : null, "out");
    Thread errPump = pump(process.getErrorStream(), errorStream, "err");

    try {
      if (timeoutMillis > 0) {
        if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
          stopper.stop(process);
          throw new TimeoutException("Timed out waiting for " + command + " after " + timeoutMillis + " ms");
        }
      }
      else {
        process.waitFor();
      }
      outPump.join();
      errPump.join();
    }
    catch (InterruptedException e) {
      stopper.stop(process);
      throw e;
    }

    return new ProcessResult(process.exitValue(), readOutput ? output.toByteArray() : null);
  }

  /**
   * Copies the stream to the target (or discards it) in a daemon thread.
   */
  private static Thread pump(final InputStream in, final OutputStream target, String name) {
    Thread thread = new Thread(new Runnable() {
      public void run() {
        byte[] buf = new byte[4096];
        try {
          int n;
          while ((n = in.read(buf)) != -1) {
            if (target != null) {
              synchronized (target) {
                target.write(buf, 0, n);
              }
            }
          }
        }
        catch (IOException ignore) {
          // the process is gone
        }
        finally {
          try {
            in.close();
          }
          catch (IOException ignore) {
          }
        }
      }
    }, "process-" + name + "-pump");
    thread.setDaemon(true);
    thread.start();
    return thread;
  }
}
