/*
 * Starts IDE metrics reporting through one of two paths: sending stats from the IDE via
 * IdeStatsSender, or RemotingMetrics. The choice comes from a stored preference, or else from an
 * A/B test on the installation guid. Both paths get a callback that, on each call, collects
 * remoting-enabled modules from every open IntelliJ project.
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
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.common.util.ABTestUtil;

public class IntellijMetrics {

  private static final Log log = Log.getInstance(IntellijMetrics.class);
  private static final String IDE_STATS_EXPERIMENT_ID = "ij-sending-stats";
  private static final int THRESHOLD = 20;

  /**
   * The A/B decision must run first, because it picks which of the two init calls gets the shared
   * project-list callback.
   */
  public void start() {
    boolean canSendStatsFromIde = setupIdeStatsSendingPreference();
    final RemotingProjectListCallback projectListCallback = getProjectListCallback();
    if (canSendStatsFromIde) {
      EnvironmentOptions env = IntellijEnvironmentOptions.getInstance();
      IdeStatsSender.init(projectListCallback, env);
    } else {
      // RemotingMetrics receives both an immediate snapshot of the project list and the callback
      // for later lookups.
      RemotingMetrics.init(projectListCallback.getAllRemotingProjects(), projectListCallback);
    }
  }

  private boolean setupIdeStatsSendingPreference() {
    // The preference defaults to 0L. isPresent() is checked rather than the value, so any stored
    // timestamp makes the user a sender on every later start.
    LongPreference ideSendingStats = PreferencesWrapper.getInstance().getLongPref("send-stats-from-ide", 0L);
    if (ideSendingStats.isPresent()) {
      log.debug("Starting sending IDE stats because timestamp is present");
      return true;
    }
    // Without a guid the A/B test cannot run, so the user is not a sender.
    String guid = PreferencesWrapper.getInstance().getStringPref("jr_installation_guid", null).getValue();
    if (guid != null) {
      boolean isInGroup = ABTestUtil.isMatch(THRESHOLD, guid, IDE_STATS_EXPERIMENT_ID);
      if (isInGroup) {
        log.debug("Adding user to IDE stats group");
        // Storing the join time makes membership sticky: the next start returns true at the
        // isPresent() check and skips the guid test.
        ideSendingStats.setValue(System.currentTimeMillis());
      }
      log.debug("Am sending IDE stats: {}", isInGroup);
      return isInGroup;
    }
    log.debug("Not sending IDE stats because cannot detect guid");
    return false;
  }

  @NotNull
  private RemotingProjectListCallback getProjectListCallback() {
    // The list is rebuilt from the currently open projects on every call, so projects opened or
    // closed after start() are reflected.
    final RemotingProjectListCallback projectListCallback = new RemotingProjectListCallback() {
      @Override
      public List<Project> getAllRemotingProjects() {
        List<Project> remotingProjects = new ArrayList<Project>();
        for (com.intellij.openapi.project.Project openProject : ProjectManager.getInstance().getOpenProjects()) {
          remotingProjects.addAll(findRemotingProjects(openProject));
        }
        return remotingProjects;
      }
    };
    return projectListCallback;
  }

  @NotNull
  private static List<Project> findRemotingProjects(@NotNull com.intellij.openapi.project.Project project) {
    List<Project> remotingProjects = new ArrayList<Project>();
    ModuleManager moduleManager = ModuleManager.getInstance(project);
    for (Module module : moduleManager.getModules()) {
      JRebelFacet jRebelFacet = JRebelFacet.getInstance(module);
      // A module counts only if it has a JRebel facet with remote server support enabled and a
      // RemotingComponent attached.
      if (jRebelFacet != null && jRebelFacet.isRemoteServerSupportEnabled() && module.getComponent(RemotingComponent.class) != null) {
        try {
          Project remotingProject = IntellijRemoteModule.make(module);
          if (remotingProject != null) {
            remotingProjects.add(remotingProject);
          }
        } catch (Exception e) {
          log.debug(e.getMessage());
        }
      }
    }
    return remotingProjects;
  }

}
