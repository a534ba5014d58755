/*
 * Runs a background thread that asks the shared StatsFileManager to refresh every ten seconds,
 * until dispose is called or the thread is interrupted.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import java.io.IOException;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class StatsFileWatcher extends Thread {

    private static final Log log = Log.getInstance(StatsFileWatcher.class);

    private static final long UPDATE_INTERVAL = TimeAmount.seconds(10).toMilliseconds();

    /**
     * This is volatile so a dispose call from another thread is seen by the loop. The flag is only
     * checked after each sleep, so stopping can lag by up to ten seconds.
     */
    private volatile boolean disposed = false;

    @Override
    public void run() {
        runNotificationLogic();
    }

    private void runNotificationLogic() {
        while(!disposed) {
            try {
                Thread.sleep(UPDATE_INTERVAL);
                // A refresh that throws IOException is ignored, and the loop retries on the next
                // cycle.
                StatsFileManager.getInstance().refresh();
            } catch (InterruptedException e) {
                // An interrupt ends the loop, and the interrupt flag is set again for the caller.
                disposed = true;
                Thread.currentThread().interrupt();
            } catch (IOException e) {}
        }
    }

    public final synchronized void dispose() {
        disposed = true;
    }
}
