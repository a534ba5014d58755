package com.talnolio.javarebel.idea.plugin.settings.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;

/**
 * Delays an action until no new trigger has arrived for the waiting time. Each trigger while one
 * is pending restarts the wait. The data handed to the triggers reaches the action together.
 */
public class TriggerBuffer<T> {

  private static int threadCounter = 0;

  private TriggerJob job;

  private final TriggerAction<T> triggerAction;

  private final List<T> data = new ArrayList<T>();

  private int sleepTime;

  public TriggerBuffer(TriggerAction<T> triggerAction, int waitingTimeMilliseconds) {
    this.sleepTime = waitingTimeMilliseconds;
    this.triggerAction = triggerAction;
  }

  public TriggerBuffer(TriggerAction<T> triggerAction, TimeAmount waitingTime) {
    this(triggerAction, (int) waitingTime.toMilliseconds());
  }

  /** Schedules the action; a non-null item is added to the data that the action gets. */
  public void scheduleTrigger(T item) {
    if (item != null) {
      synchronized (data) {
        data.add(item);
      }
    }
    scheduleTrigger();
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
      // A worker parked in wait() is woken. A busy one sees the flag on its next loop, and one that
      // found the flag clear but has not parked yet is interrupted, so its wait() returns at once.
      if (job.thread.getState().equals(Thread.State.WAITING)) {
        synchronized (job) {
          job.notify();
        }
      } else {
        job.interrupt();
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

    private final TriggerAction<T> triggerAction;

    private final Thread thread;

    /**
     * Set while onTrigger runs, so an interrupt cannot cut the action short.
     */
    private volatile boolean locked = false;

    public TriggerJob(TriggerAction<T> triggerAction) {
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
            Collection<T> items;
            synchronized (data) {
              items = new ArrayList<T>(data);
              data.clear();
            }
            triggerAction.onTrigger(items);
            locked = false;
          } catch (InterruptedException e) {
            locked = false;
          }
        }
      }
    }
  }
}
