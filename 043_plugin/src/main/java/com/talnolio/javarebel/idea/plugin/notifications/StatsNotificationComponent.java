/*
 * Watches the total redeploy count and shows a one-time popup when it reaches exactly one. At
 * init, a daemon thread starts only if no redeploys are recorded and the saved setting is zero.
 * The thread polls every ten seconds, shows the popup, then saves 1 so later starts skip it. The
 * volatile run flag is shared with disposeComponent, which clears it to stop polling.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

@SuppressWarnings("deprecation")
public class StatsNotificationComponent implements ApplicationComponent {

  private final static Log log = Log.getInstance(StatsNotificationComponent.class);
  /**
   * Ten seconds, i.e. 10000 ms between polls.
   */
  private static final long UPDATE_INTERVAL = TimeAmount.seconds(10).toMilliseconds();

  private static final String LAST_DEPLOY_COUNT_KEY = "stats.last.deploy.count";

  /**
   * Volatile so the polling thread sees the write from disposeComponent; the thread also clears it
   * itself to end its loop.
   */
  private volatile boolean run = true;

  public static StatsNotificationComponent getInstance() {
    return ApplicationManager.getApplication().getComponent(StatsNotificationComponent.class);
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "JRebel Stats Notification";
  }

  public void initComponent() {
    if (shouldRun()) {
      startNotificationThread();
    }
  }

  /**
   * The thread only notices this at its next loop check, up to ten seconds later.
   */
  public final synchronized void disposeComponent() {
    run = false;
  }

  private void startNotificationThread() {
    Thread t = new Thread(new Runnable() {
      public void run() {
        while(run) {
          try {
            // Sleeping before the first check means a popup comes no earlier than ten seconds
            // after start.
            Thread.sleep(UPDATE_INTERVAL);

            if (canSendNotification()) {
              log.info("Got first redeploy, sending notification and shutting down the thread.");
              PopupManager.getInstance().create()
                           .setText("First redeploy prevented! You're on the right track! Keep on!")
                           .setTitle("JRebel")
                           .setDuration(TimeAmount.seconds(30))
                           .execute();
              // Saving 1 makes both shouldRun and canSendNotification false on every later start.
              getSettings().setNum(LAST_DEPLOY_COUNT_KEY, 1);
              run = false;
            }
          } catch (InterruptedException e) {
            run = false;
            // Restores the interrupt status cleared by the catch.
            Thread.currentThread().interrupt();
          } catch (Exception e) {
            // Any other failure ends polling for the rest of the session.
            log.error(e);
            run = false;
          }
        }
      }
    });
    t.setDaemon(true);
    t.start();
  }

  private PersistentSettings getSettings(){
    return PersistentSettingsManager.getInstance().getState();
  }

  private long getNumberOfRedeploys() {
    return MetricsStatisticsProvider.getInstance().getTotalRedeployCount(System.currentTimeMillis());
  }

  private boolean shouldRun() {
    long numberOfRedeploys = getNumberOfRedeploys();
    Integer notificationShownForRedeployCount = getSettings().getNum(LAST_DEPLOY_COUNT_KEY);

    // Example: count 0 and saved 0 gives true; count 3 gives false even with saved 0.
    boolean hasDoneNoRedeploys = numberOfRedeploys == 0;
    boolean hasNotShownNotificationForRedeploys = getSettings().getNum(LAST_DEPLOY_COUNT_KEY) == 0;

    boolean shouldRun = hasDoneNoRedeploys && hasNotShownNotificationForRedeploys;
    log.info("Number of redeploys on start: {}, saved in ide prefs: {}, can run: {}",
             numberOfRedeploys, notificationShownForRedeployCount, shouldRun);

    return shouldRun;
  }

  private boolean canSendNotification() {
    // Needs exactly one; if the count goes from 0 to 2 between polls, this stays false and polling
    // continues.
    boolean statsContainsOneRedeploy = getNumberOfRedeploys() == 1;
    boolean hasNotShownNotificationForRedeploys = getSettings().getNum(LAST_DEPLOY_COUNT_KEY) == 0;
    return statsContainsOneRedeploy && hasNotShownNotificationForRedeploys;
  }
}
