/*
 * Starts usage metrics for remote-server projects through one of two senders. start first decides
 * whether this install sends stats from the IDE, using a stored preference or an A/B check on the
 * license GUID. Both paths then get a callback that lists remoting projects across all open
 * IntelliJ projects. findRemotingProjects turns each qualifying module of one project into a
 * remoting Project.
 */
package com.talnolio.javarebel.idea.plugin.metrics;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijEnvironmentOptions;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModule;
import com.talnolio.javarebel.idea.plugin.remoting.engine.RemotingComponent;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.metrics.IdeStatsSender;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;
import com.talnolio.jrebel.remoting.metrics.RemotingProjectListCallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.common.util.ABTestUtil;

public class IntellijMetrics {

  private static final Log log = Log.getInstance(IntellijMetrics.class);

  private static final String IDE_STATS_EXPERIMENT_ID = "ij-sending-stats";
  /**
   * Passed with the experiment id and the license GUID to ABTestUtil.isMatch to decide group
   * membership.
   */
  private static final int THRESHOLD = 20;

  public void start() {
    boolean canSendStatsFromIde = setupIdeStatsSendingPreference();
    RemotingProjectListCallback projectListCallback = getProjectListCallback();

    // IDE sending also needs the environment options; the other path gets a project list taken
    // now, plus the callback.
    if (canSendStatsFromIde) {
      EnvironmentOptions env = IntellijEnvironmentOptions.getInstance();
      IdeStatsSender.init(projectListCallback, env);
    } else {
      RemotingMetrics.init(projectListCallback.getAllRemotingProjects(), projectListCallback);
    }
  }

  // Once a user joins the stats group, the stored timestamp keeps them in it
  private boolean setupIdeStatsSendingPreference() {
    LongPreference ideSendingStats = PreferencesWrapper.getInstance().getLongPref("send-stats-from-ide", 0L);

    // Presence decides, not the stored value; the 0L default applies only when nothing is stored.
    if (ideSendingStats.isPresent()) {
      log.debug("Starting sending IDE stats because timestamp is present");
      return true;
    }

    Licensing.SDKLicenseInfo licensingInfo = Watcher.getLastLicensingInfo();

    // Without licensing info there is no GUID to test, so the user stays out of the group and
    // nothing is stored.
    if (licensingInfo != null) {
      boolean isInGroup = ABTestUtil.isMatch(THRESHOLD, licensingInfo.getGuid(), IDE_STATS_EXPERIMENT_ID);

      if (isInGroup) {
        log.debug("Adding user to IDE stats group");
        // Storing the time makes later starts return true at the presence check, without
        // consulting licensing again.
        ideSendingStats.setValue(System.currentTimeMillis());
      }

      log.debug("Am sending IDE stats: {}", isInGroup);
      return isInGroup;
    } else {
      log.debug("Not sending IDE stats because cannot detect guid");
      return false;
    }
  }

  @NotNull
  private RemotingProjectListCallback getProjectListCallback() {
    RemotingProjectListCallback callback = new RemotingProjectListCallback() {

      @Override
      public List<Project> getAllRemotingProjects() {
        List<Project> remotingProjects = new ArrayList<Project>();

        // Open projects are read on each call, so the list reflects projects opened or closed
        // since start.
        com.intellij.openapi.project.Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        for (com.intellij.openapi.project.Project openProject : openProjects) {
          remotingProjects.addAll(findRemotingProjects(openProject));
        }

        return remotingProjects;
      }
    };

    return callback;
  }

  @NotNull
  public static List<Project> findRemotingProjects(@NotNull com.intellij.openapi.project.Project project) {
    List<Project> remotingProjects = new ArrayList<Project>();

    Module[] modules = ModuleManager.getInstance(project).getModules();
    for (Module module : modules) {
      JRebelFacet jRebelFacet = JRebelFacet.getInstance(module);
      // A module counts only if it has a JRebel facet with remote server support enabled and also
      // a RemotingComponent.
      if (jRebelFacet != null && jRebelFacet.isRemoteServerSupportEnabled()) {
        RemotingComponent remotingComponent = (RemotingComponent) module.getComponent(RemotingComponent.class);
        if (remotingComponent != null) {
          try {
            Project remotingProject = IntellijRemoteModule.make(module);
            if (remotingProject != null) {
              remotingProjects.add(remotingProject);
            }
          } catch (Exception e) {
            // A module that fails to convert is logged at debug and skipped, so the other modules
            // are still returned.
            log.debug(e.getMessage());
          }
        }
      }
    }

    return remotingProjects;
  }
}
