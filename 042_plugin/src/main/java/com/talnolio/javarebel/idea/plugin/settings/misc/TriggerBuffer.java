package com.talnolio.javarebel.idea.plugin.settings.misc;

import java.util.concurrent.TimeUnit;

/**
 * Delays an action until no new trigger has arrived for the waiting time. Each trigger while one
 * is pending restarts the wait.
 */
public class TriggerBuffer {

  private static int threadCounter = 0;

  private TriggerJob job;

  private final TriggerAction triggerAction;

  private int sleepTime;

  public TriggerBuffer(TriggerAction triggerAction, int waitingTimeMilliseconds) {
    this.sleepTime = waitingTimeMilliseconds;
    this.triggerAction = triggerAction;
  }

  public void scheduleTrigger() {
    // The daemon worker thread is started on the first trigger.
    if (job == null) {
      job = new TriggerJob(triggerAction);
    }
    if (triggerAction.getScheduled()) {
      // Interrupting a pending job restarts its sleep, because the flag stays set.
      job.interrupt();
    } else {
      triggerAction.setScheduled(true);
      // Only a worker parked in wait() needs waking. A busy one sees the flag on its next loop.
      if (job.thread.getState().equals(Thread.State.WAITING)) {
        synchronized (job) {
          job.notify();
        }
      }
    }
  }

  public void halt() {
    if (job != null) {
      job.interrupt();
      // Clearing the flag sends the interrupted worker back to waiting instead of sleeping again.
      triggerAction.setScheduled(false);
    }
  }

  private final class TriggerJob implements Runnable {

    private final TriggerAction triggerAction;

    private final Thread thread;

    /**
     * Set while onTrigger runs, so an interrupt cannot cut the action short.
     */
    private volatile boolean locked = false;

    public TriggerJob(TriggerAction triggerAction) {
      this.triggerAction = triggerAction;
      thread = new Thread(this, "TriggerJob-" + ++TriggerBuffer.threadCounter);
      thread.setDaemon(true);
      thread.start();
    }

    public void interrupt() {
      if (!locked) {
        thread.interrupt();
      }
    }

    @Override
    public void run() {
      while (true) {
        synchronized (this) {
          try {
            if (!triggerAction.getScheduled()) {
              wait();
            }
            TimeUnit.MILLISECONDS.sleep(sleepTime);
            locked = true;
            // The flag is cleared before the action runs, so a trigger arriving during it
            // schedules another run.
            triggerAction.setScheduled(false);
            triggerAction.onTrigger();
            locked = false;
          } catch (InterruptedException e) {
            locked = false;
          }
        }
      }
    }
  }
}
