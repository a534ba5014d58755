/*
 * Background thread that calls StatsFileManager's refresh every ten seconds until it is disposed
 * or interrupted; an IOException from a refresh is logged and the loop continues.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;

import java.io.IOException;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class StatsFileWatcher extends Thread {

  private Log log = LoggerManager.getInstance().getLogger("Statistics");

  private static final long UPDATE_INTERVAL = TimeAmount.seconds(10).toMilliseconds();

  private volatile boolean disposed = false;

  public void run() {
    runNotificationLogic();
  }

  private void runNotificationLogic() {
    while (!disposed) {
      try {
        // The sleep comes first, so the first refresh happens ten seconds after start, and dispose
        // takes effect only once the current sleep ends.
        Thread.sleep(UPDATE_INTERVAL);
        StatsFileManager.getInstance().refresh();
      } catch (InterruptedException e) {
        disposed = true;
        Thread.currentThread().interrupt();
      } catch (IOException e) {
        log.error(e);
      }
    }
  }

  public final synchronized void dispose() {
    disposed = true;
  }

}
