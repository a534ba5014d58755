/*
 * A background thread that refreshes the shared stats every 10 seconds through StatsFileManager.
 * Each refresh also runs the achievement popup check. It loops until dispose is called or the
 * thread is interrupted.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import java.io.IOException;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;

/**
 * Refreshes stats every 10 seconds and shows stats notification popup based on results.
 */
public class StatsFileWatcher extends Thread {

    private final static long UPDATE_INTERVAL = TimeAmount.seconds(10).toMilliseconds();
    private volatile boolean disposed = false;

    @Override
    public void run() {
        runNotificationLogic();
    }

    private void runNotificationLogic() {
        while (!disposed) {
            try {
                // The sleep comes first, so the first refresh happens 10 seconds after start. A
                // failed refresh is ignored and retried on the next cycle.
                sleep(UPDATE_INTERVAL);
                StatsFileManager.getInstance().refresh();
            }
            catch (InterruptedException e) {
                // An interrupt ends the loop and sets the thread's interrupt flag again.
                disposed = true;
                currentThread().interrupt();
            }
            catch (IOException ignored) {
            }
        }
    }

    public final synchronized void dispose() {
        disposed = true;
    }
}
