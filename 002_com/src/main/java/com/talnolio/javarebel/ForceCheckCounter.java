package com.talnolio.javarebel;

/**
 * <p>This class contains a counter that is incremented during every
 * heart-beat time-frame.
 */
public class ForceCheckCounter {

  public static final int HEARTBEAT_INTERVAL_MS = PluginConfig.getHeartbeatFrequency();

  /**
   * The counter is initialized with 1
   * and incremented once per heart-beat time frame.
   */
  public static volatile int counter = 1;

  public static void inc() {
    counter++;
  }

  /**
   * INSTANCE is a single thread, so a second call makes Thread.start throw
   * IllegalThreadStateException.
   */
  public static void startHeartBeat() {
    INSTANCE.start();
  }
  
  private static final Thread INSTANCE = createThread();
  
  private static Thread createThread() {
    Thread t = new Thread(new HeartBeatTask(), "rebel-heartbeat-thread");
    // A daemon with no context loader: the heartbeat never keeps the JVM alive and holds no
    // application class loader.
    t.setContextClassLoader(null);
    t.setDaemon(true);
    t.setPriority(Thread.MAX_PRIORITY);
    return t;
  }
}
