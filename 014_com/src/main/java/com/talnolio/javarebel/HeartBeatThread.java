/*
 * Runs one daemon thread that, while switched on, adds one to a shared counter every
 * HEARTBEAT_FREQUENCY_MS milliseconds, giving other code a coarse clock.
 */
package com.talnolio.javarebel;

public class HeartBeatThread extends Thread {

  public final static long HEARTBEAT_FREQUENCY_MS = RebelConfig.getHeartbeatFrequency();

  public static volatile int counter = 1;

  public static void inc() {
    counter++;
  }

  public volatile boolean running = false;

  public static void startHeartBeat() {
    INSTANCE.setRunning(true);
  }

  public static void stopHeartBeat() {
    INSTANCE.setRunning(false);
  }

  /**
   * notifyAll wakes the loop in run while it waits for running. Calls that do not change the flag
   * do nothing.
   */
  private synchronized void setRunning(boolean running) {
    if (this.running == running) return;
    this.running = running;
    notifyAll();
  }

  private HeartBeatThread() {
    super("rebel-heartbeat-thread");
    setDaemon(true);
    setPriority(Thread.MAX_PRIORITY);
    start();
  }

  /**
   * Declared after the other static fields, so they are set before the constructor starts the
   * thread.
   */
  private final static HeartBeatThread INSTANCE = new HeartBeatThread();

  public void run() {
    while (true) {
      try {
        synchronized (this) {
          while (!running) {
            wait();
          }
        }
        sleep(HEARTBEAT_FREQUENCY_MS);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      inc();
    }
  }
}
