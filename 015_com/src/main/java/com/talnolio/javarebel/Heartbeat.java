package com.talnolio.javarebel;

/**
 * A daemon thread that increments {@link com.talnolio.javarebel.Heartbeat#counter}
 * once every {@link com.talnolio.javarebel.Heartbeat#HEARTBEAT_INTERVAL_MS} milliseconds.
 */
public class Heartbeat {

  public static final int HEARTBEAT_INTERVAL_MS = PluginConfig.getHeartbeatFrequency();

  /**
   * Incremented by one on every heartbeat.
   */
  public static volatile int counter = 1;

  /**
   * Created at class initialization but started only by startHeartBeat; starting it a second time
   * throws IllegalThreadStateException.
   */
  private static final Thread INSTANCE = createThread();

  public static void inc() {
    counter ++;
  }

  public static void startHeartBeat() {
    INSTANCE.start();
  }

  private static Thread createThread() {
    Thread thread = new Thread(new HeartbeatRunnable(), "rebel-heartbeat-thread");
    // As a daemon thread it does not keep the JVM running.
    thread.setDaemon(true);
    thread.setPriority(Thread.MAX_PRIORITY);
    return thread;
  }
}
