/*
 * Starts the JRebel plugin when the IDE initializes this application component: it sets up
 * logging, balloons and the run/debug runner helpers, starts the shared startup, registers
 * license-change listeners, starts metrics and migrates an old setting. License notifications are
 * suspended at start and resumed by a background thread only after ten quiet seconds with no
 * project opened; auto-activation is tried at that point too. Disposal only removes this component
 * from the license watcher.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.talnolio.javarebel.idea.plugin.actions.SynchronizeProjectAction;
import com.talnolio.javarebel.idea.plugin.logger.IdeaLog;
import com.talnolio.javarebel.idea.plugin.metrics.IntellijMetrics;
import com.talnolio.javarebel.idea.plugin.notifications.LicenseWatcher;
import com.talnolio.javarebel.idea.plugin.notifications.o4i.O4IBasedAutoActivator;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.runner.JRebelDebugRunnerCommon;
import com.talnolio.javarebel.idea.plugin.runner.JRebelRunnerCommon;
import com.talnolio.javarebel.idea.plugin.runner.api.RunnerCommonInstances;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetrics;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

public class JRebelIdeaPlugin implements ApplicationComponent, Watcher.Listener {

  private static final Log log = Log.getInstance(JRebelIdeaPlugin.class);

  @Override
  public void initComponent() {
    IdeaLog.init();
    log.debug("JRebelIdeaPlugin initComponent()");

    IdeaBalloon.init();
    // The JRebel run and debug runners delegate to these.
    RunnerCommonInstances.init(new JRebelRunnerCommon(), new JRebelDebugRunnerCommon());
    new IntellijCommonStartup().start();

    // Constructing IntellijStartup is enough: its constructor registers it as a project listener
    // and starts the thread that later calls onIdeProbablyFinishedLoading, so no reference is
    // kept.
    new IntellijStartup();

    // suspend new notifications until it is clear that the IDE was actually started
    // (the actual resume is done at the end of IntellijStartup execution delayed thread).
    LicenseNotifier.suspendNewNotifications();
    // Copies the common listeners so the two added below go only into this list and the list
    // returned by CommonStartup is left as it was.
    final List<Watcher.Listener> licenseChangeListeners = new ArrayList<Watcher.Listener>(CommonStartup.getLicenseChangeListeners());
    licenseChangeListeners.add(new Watcher.Listener() {
      public void licenseStatusChanged(final LicensingStatus newStatus) {
        SynchronizeProjectAction.updateLicenseStatus(newStatus);
      }
    });
    // With this component registered, every license change reinitializes the default JRebel
    // configuration; disposeComponent removes it again.
    licenseChangeListeners.add(this);
    LicenseNotifier.init(
      IDEContextType.IDEA,
      licenseChangeListeners
    );
    LicenseWatcher.checkIfLicenseIsAboutToExpireAsync();

    log.debug("JRebelIdeaPlugin initComponent() done");
    IdeMetrics.init();
    new IntellijMetrics().start();

    // Runs last, after the common startup has been started; it reads and writes the IdeInstance
    // storage.
    migrateSyncOnBuildSetting();
  }



  @Override
  public void disposeComponent() {
    log.debug("JRebelIdeaPlugin disposeComponent()");
    Watcher.removeLicenseChangeListener(this);
  }

  @NotNull
  public String getComponentName() {
    return "JRebelIdeaPlugin";
  }

  public static IdeaPluginDescriptor pluginDescriptor() {
    return PluginManager.getPlugin(PluginId.getId("JRebelPlugin"));
  }

  public static String getVersion() {
    IdeaPluginDescriptor plugin = pluginDescriptor();
    // Returns the literal string "null", not a null reference, when no plugin with the id
    // JRebelPlugin is found.
    return plugin != null ? plugin.getVersion() : "null";
  }


  @Override
  public void licenseStatusChanged(LicensingStatus newStatus) {
    JRebelConfiguration.getDefault().reinit();
  }

  private void onIdeProbablyFinishedLoading() {
    log.debug("JRebelIdeaPlugin IDE seems to have finished loading");
    // check for auto-activation options
    log.debug("Try to auto-activate if needed");
    O4IBasedAutoActivator.tryAutoactivateJRebelLicense();

    LicenseNotifier.resumeNewNotifications();
  }

  /** Treats the IDE as loaded once no project has been opened for 10 seconds. */
  private class IntellijStartup extends ProjectManagerAdapter {

    /**
     * Deadline in milliseconds after which loading is assumed finished; it is read and moved
     * forward only in synchronized methods, since both the startup thread and project-open events
     * touch it.
     */
    private long finishLoadingAt;

    private IntellijStartup() {
      finishLoadingAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
      ProjectManager.getInstance().addProjectManagerListener(this);

      Executors.newSingleThreadExecutor().execute(new Runnable() {
        public void run() {
          Thread.currentThread().setName("rebel-intellij-startup");
          log.debug("JRebelIdeaPlugin start waiting");
          delayMore();
          // Polls every 5 seconds, so the callback fires within 5 seconds after the deadline
          // passes; e.g. projects opened at 0 s and 8 s push the deadline to 18 s, and the first
          // poll after that calls onIdeProbablyFinishedLoading. An interrupt is logged and the
          // wait continues.
          while (!isDelayedLoadingProbablyFinished()) {
            try {
              log.debug("JRebelIdeaPlugin wait loading");
              Thread.sleep(TimeUnit.SECONDS.toMillis(5));
            } catch (InterruptedException e) {
              log.error(e);
            }
          }

          onIdeProbablyFinishedLoading();
        }

      });
    }

    private synchronized boolean isDelayedLoadingProbablyFinished() {
      return System.currentTimeMillis() > finishLoadingAt;
    }

    @Override
    public void projectOpened(Project project) {
      // Each project opened restarts the ten-second quiet period.
      delayMore();
    }

    private synchronized void delayMore() {
      log.debug("JRebelIdeaPlugin projectOpened()");
      finishLoadingAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
    }
  }

  private synchronized void migrateSyncOnBuildSetting() {
    // storage formats before 7.0.0 kept "sync on build" under an old key; move it to RemoteIdeStorageHelper
    Version version =  IdeInstance.getInstance().storage().getFormatVersion();
    Version v700 = new Version(7, 0, 0);
    if (version.isBefore(v700)) {
      try {
        final String oldValueString = IdeInstance.getInstance().storage().getString("com.talnolio.jrebel.intellij.remoting.syncOnBuildToRemoteServers");
        log.debug("Old value of sync on build: {}", oldValueString);
        if (oldValueString != null) {
          // Only the exact text "true" counts as true; any other non-null text, such as "TRUE",
          // becomes false, and a missing key leaves the remote setting unchanged.
          final boolean oldSyncOnBuild = "true".equals(oldValueString);
          RemoteIdeStorageHelper.setSyncOnBuild(oldSyncOnBuild);
        }
      }
      finally {
        // Written in finally so the version is raised to 7.0.0 even if reading or moving the old
        // value throws, and later calls skip the migration block.
        IdeInstance.getInstance().storage().setFormatVersion(v700);
      }
    }
  }
}
