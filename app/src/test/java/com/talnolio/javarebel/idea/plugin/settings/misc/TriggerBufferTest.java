package com.talnolio.javarebel.idea.plugin.settings.misc;

import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A trigger that comes while the worker has just found nothing scheduled, before it parks, still
 * runs the action.
 */
public class TriggerBufferTest {

  @Test
  public void aTriggerJustBeforeTheWorkerParksStillRunsTheAction() throws Exception {
    final CountDownLatch runs = new CountDownLatch(2);
    final TriggerBuffer<?>[] buffer = new TriggerBuffer<?>[1];
    TriggerAction<Object> action = new TriggerAction<Object>() {
      private volatile boolean armed;

      @Override
      public void onTrigger(Collection<Object> data) {
        armed = true;
        runs.countDown();
      }

      @Override
      public boolean getScheduled() {
        boolean scheduled = super.getScheduled();
        // The worker's check after the first run: the next trigger comes in before it parks.
        if (armed && !scheduled && Thread.currentThread().getName().startsWith("TriggerJob-")) {
          armed = false;
          Thread trigger = new Thread(() -> buffer[0].scheduleTrigger());
          trigger.start();
          while (trigger.isAlive()) {
            Thread.onSpinWait();
          }
        }
        return scheduled;
      }
    };
    buffer[0] = new TriggerBuffer<Object>(action, 10);
    buffer[0].scheduleTrigger();
    assertTrue("the second trigger did not run the action", runs.await(5, TimeUnit.SECONDS));
  }
}
