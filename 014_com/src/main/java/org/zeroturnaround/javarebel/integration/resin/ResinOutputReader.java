/*
 * Copies bytes one at a time from an input stream to an output stream on a daemon thread kept in a
 * static slot, so callers can wrap a blocking operation with start and terminate. terminate clears
 * the loop flag, waits up to 10 ms, interrupts a thread that is still alive and clears the slot.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResinOutputReader extends Thread {

  private static ResinOutputReader instance;

  private final InputStream is;

  private final OutputStream os;

  private volatile boolean running = true;

  private ResinOutputReader(InputStream is, OutputStream os) {
    this.is = is;
    this.os = os;
    setDaemon(true);
  }

  public synchronized static void start(InputStream is, OutputStream os) {
    instance = new ResinOutputReader(is, os);
    instance.start();
  }

  public synchronized static void terminate() throws InterruptedException {
    if (instance != null) {
      instance.running = false;
      try {
        // The flag is checked only between bytes, so a thread blocked in read can outlive this
        // short join.
        instance.join(10);
      }
      finally {
        if (instance.isAlive()) {
          instance.interrupt();
        }
        instance = null;
      }
    }
  }

  public void run() {
    try {
      while (running) {
        int val = is.read();
        if (val == -1)
          break;
        os.write(val);
      }
    }
    catch (IOException e) {
    }
  }
}
