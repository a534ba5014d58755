package com.talnolio.javarebel;

import java.io.InputStream;

/**
 * Reads whatever is written to the process output.
 */
class ProcessOutputReader extends Thread {
  private final Process process;
  private final String command;
  String output;
  Throwable failure;
  boolean done;


  ProcessOutputReader(Process process, String command) {
    this.process = process;
    this.command = command;
  }

  public void run() {
    String out = null;
    Throwable t = null;
    try {
      InputStream input = process.getInputStream();
      try {
        out = StreamUtil.readAsString(input);
      } finally {
        // Cleanup runs in finally so the process is destroyed and reaped even if reading fails.
        StreamUtil.closeQuietly(input);
        process.destroy();
        process.waitFor();
      }
    } catch (Throwable t1) {
      t = t1;
    } finally {
      // Results are published under the monitor awaitOutput waits on. done is set even on failure,
      // so a waiter is always woken once the reader finishes.
      synchronized (this) {
        output = out;
        failure = t;
        done = true;
        this.notifyAll();
      }
    }
  }

  /**
   * Blocks until the output is fully read or until the time interval expires.
   * 
   * @param timeoutMs Maximum time interval to wait for the command to complete
   * 
   * @return The output of the answer, or null if the waiting timed out
   * @throws Throwable If reading of the input stream failed with an exception
   */
  synchronized String awaitOutput(long timeoutMs) throws Throwable {
    long start = System.currentTimeMillis();
    long deadline = start + timeoutMs;
    // Loops to recheck done and the remaining time after every wakeup, including spurious ones.
    while (!done) {
      long timeLeft = deadline - System.currentTimeMillis();
      if (timeLeft <= 0) {
        ProcessExecutor.getLogger().debug("Executing {} timed out ({} ms)", command, timeoutMs);
        interrupt();
        return null;
      }
      ProcessExecutor.getLogger().trace("Waiting for " + timeLeft + " ms");
      this.wait(timeLeft);
    }
    long duration = System.currentTimeMillis() - start;
    ProcessExecutor.getLogger().trace("Executed {} in {} ms", command, duration);
    if (failure != null) {
      throw failure;
    }
    return this.output;
  }
}
