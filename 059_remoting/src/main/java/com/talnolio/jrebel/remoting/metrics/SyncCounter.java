package com.talnolio.jrebel.remoting.metrics;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.MessagingCallback;

/**
 * The successful synchronizations of the IDE's remoting modules since the last metrics message
 * went out, with the time they took.
 */
public class SyncCounter {

  private int syncCount;
  private long syncMillis;

  public synchronized void record(long millis) {
    syncCount++;
    syncMillis += millis;
  }

  public synchronized int getTotalSyncCount() {
    return syncCount;
  }

  synchronized long getTotalSyncMillis() {
    return syncMillis;
  }

  public synchronized Map<String, Object> getProps() {
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("remote.sync-count", syncCount);
    return props;
  }

  /** Starts counting anew once a message carrying the counts has been sent. */
  public MessagingCallback getMessagingCallback() {
    return message -> {
      synchronized (SyncCounter.this) {
        syncCount = 0;
        syncMillis = 0;
      }
    };
  }
}
