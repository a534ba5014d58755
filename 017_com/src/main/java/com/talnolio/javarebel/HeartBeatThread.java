package com.talnolio.javarebel;

/**
 * Singleton daemon thread that increments a shared counter once per heart beat while running.
 * <p>The counter can be used as a coarse, cheap substitute for a system timer.
 */

public class HeartBeatThread extends Thread
{

  /**
   * Heart beat period in milliseconds.
   */
  public static final long HEARTBEAT_FREQUENCY_MS = PluginConfig.getHeartbeatFrequency();

  /**
   * The actual counter.
   */
  public static volatile int counter = 1;

  /**
   * Written only under the monitor in setRunning. It is volatile so the loop in run sees the
   * change.
   */
  public volatile boolean running = false;

  private static final HeartBeatThread INSTANCE = new HeartBeatThread();

  public static void startHeartBeat()
  {
    INSTANCE.setRunning(true);
  }

  public static void stopHeartBeat()
  {
    INSTANCE.setRunning(false);
  }

  private HeartBeatThread()
  {
    super("rebel-heartbeat-thread");

    setDaemon(true);
    setPriority(MAX_PRIORITY);
    // Started from the constructor, so the thread exists once the class is initialised, but it
    // waits until startHeartBeat.
    start();
  }

  @Override
  public void run()
  {
    while (true)
    {
      try
      {
        synchronized (this)
        {
          // Waiting in a loop guards against spurious wakeups. While stopped, the counter does not
          // move.
          while (!running)
          {
            wait();
          }
        }

        // Sleeping outside the lock keeps setRunning from blocking a full period. A sleep already
        // under way still ends in one more increment after a stop.
        sleep(HEARTBEAT_FREQUENCY_MS);
      }
      catch (InterruptedException e)
      {
        throw new RuntimeException(e);
      }
      inc();
    }
  }

  public static void inc()
  {
    counter++;
  }

  private synchronized void setRunning(boolean running)
  {
    // Repeating the current state neither changes nor notifies.
    if (this.running == running)
    {
      return;
    }

    this.running = running;
    notifyAll();
  }

}
