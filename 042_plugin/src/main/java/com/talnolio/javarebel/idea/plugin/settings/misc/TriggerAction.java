package com.talnolio.javarebel.idea.plugin.settings.misc;

import java.util.Collection;

/**
 * The action that a {@link TriggerBuffer} runs once the triggers have calmed down.
 */
public abstract class TriggerAction<T> {

  /** Set while a run is pending in the buffer. */
  private volatile boolean scheduled;

  /**
   * @param data the items handed to the triggers since the last run, in order
   */
  public abstract void onTrigger(Collection<T> data);

  public boolean getScheduled() {
    return scheduled;
  }

  public void setScheduled(boolean scheduled) {
    this.scheduled = scheduled;
  }
}
