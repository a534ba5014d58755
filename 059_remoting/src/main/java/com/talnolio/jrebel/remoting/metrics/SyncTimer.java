package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.RemotingContext;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.MessagingCallback;

/**
 * The average time of the synchronizations that the context's counter holds; the counter's own
 * callback clears the times once they are sent.
 */
public class SyncTimer {

  public Map<String, Object> getProps(RemotingContext context) {
    SyncCounter counter = context.getSyncCounter();
    Map<String, Object> props = new HashMap<String, Object>();
    synchronized (counter) {
      if (counter.getTotalSyncCount() > 0) {
        props.put("remote.sync-time-avg-ms", counter.getTotalSyncMillis() / counter.getTotalSyncCount());
      }
    }
    return props;
  }

  public MessagingCallback getMessagingCallback(RemotingContext context) {
    return message -> { };
  }
}
