/*
 * Copies bytes one at a time from an input stream to an output stream on a daemon thread, stopping
 * at end of stream, on an IOException, or once the running flag is cleared. One static instance is
 * kept: start replaces it without stopping any previous one. terminate clears the flag, waits up
 * to 10 ms, interrupts the thread if it is still alive, and drops the reference.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream to an output stream on a daemon thread.
 */
public class ResinOutputReader extends Thread {

  private static ResinOutputReader instance;

  private final InputStream is;

  private final OutputStream os;

  private volatile boolean running = true;

  private ResinOutputReader(InputStream is, OutputStream os) {
    this.is = is;
    this.os = os;
    this.setDaemon(true);
  }

  public static synchronized void start(InputStream is, OutputStream os) {
    instance = new ResinOutputReader(is, os);
    instance.start();
  }

  public static synchronized void terminate() throws InterruptedException {
    if (instance != null) {
      instance.running = false;
      try {
        instance.join(10);
      } finally {
        if (instance.isAlive()) {
          instance.interrupt();
        }
        instance = null;
      }
    }
  }

  public void run() {
    try {
      int k;
      // The flag is checked only between reads, so a read that is blocked ends only when data or
      // end of stream arrives.
      while (running && (k = is.read()) != -1) {
        os.write(k);
      }
    } catch (IOException ignored) {
    }
  }
}
