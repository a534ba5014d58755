/*
 * Reads a process's standard output into a string on a separate thread and hands it to a waiting
 * caller. run stores the output or any error, then sets done under this object's monitor and
 * notifies. awaitOutput waits on the same monitor until done or the deadline, returning null on
 * timeout and otherwise rethrowing the stored error.
 */
package com.talnolio.javarebel;

import java.io.InputStream;

class ProcessOutputReader extends Thread {

  private final Process process;
  private final String command;
  boolean done;
  String output;
  Throwable error;

  ProcessOutputReader(Process p, String command) {
    this.process = p;
    this.command = command;
  }

  public void run() {
    try {
      InputStream bin = process.getInputStream();
      try {
        this.output = StreamUtil.readAsString(bin);
      } finally {
        StreamUtil.closeQuietly(bin);
        process.destroy();
        process.waitFor();
      }
    } catch (Throwable e) {
      error = e;
    } finally {
      synchronized (this) {
        done = true;
        this.notifyAll();
      }
    }
  }

  synchronized String awaitOutput(long timeout) throws Throwable {
    long start = System.currentTimeMillis();

    long maxwait = start + timeout;
    // The remaining time is recomputed after each wake, because wait can return early or
    // spuriously.
    while (!done) {
      long wait = maxwait - System.currentTimeMillis();
      if (wait <= 0) {
        CommandExecutor.getLog().info("Executing {} timed out ({} ms)", command, new Long(timeout));
        this.interrupt();
        return null;
      }
      CommandExecutor.getLog().debug("Waiting for " + wait + " ms");
      wait(wait);
    }

    long elapsed = System.currentTimeMillis() - start;
    CommandExecutor.getLog().debug("Executed {} in {} ms", command, new Long(elapsed));

    if (error != null) {
      throw error;
    }

    return output;
  }
}
