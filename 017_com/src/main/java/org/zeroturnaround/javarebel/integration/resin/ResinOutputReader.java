/*
 * Copies bytes one at a time from an input stream to an output stream on a daemon thread. One
 * static reader is kept: start replaces it, and terminate clears the running flag, waits up to 10
 * ms, interrupts the thread if it is still alive and clears the reference.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class to stream "resin" command output.
 */
public class ResinOutputReader extends Thread {
  private static ResinOutputReader instance;
  private final InputStream is;
  private final OutputStream os;
  /**
   * The flag is volatile so the reader thread sees terminate's write. It is checked only between
   * bytes, so a blocked read() does not notice it.
   */
  private volatile boolean running = true;
  
  private ResinOutputReader(InputStream is, OutputStream os) {
    this.is = is;
    this.os = os;
    // As a daemon thread, the reader does not keep the JVM running.
    this.setDaemon(true);
  }

  public static void start(InputStream is, OutputStream os) {
    instance = new ResinOutputReader(is, os);
    instance.start();
  }

  public static void terminate() throws InterruptedException {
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
      // reads bytes from 'is' and writes them in 'os' continuously 
      int t;
      // Copying ends when the flag is cleared, when read() returns -1, or silently on an
      // IOException.
      while (this.running && (t = is.read()) != -1)
        os.write(t);
    } catch (IOException e) {
    }
  }
}
