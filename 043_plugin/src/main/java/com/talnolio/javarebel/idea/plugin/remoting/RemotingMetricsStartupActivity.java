/*
 * At project startup, gathers the remote project of every module whose facet is ready to remote
 * and tells the notifier whether there are any. When usage reporting is enabled, it either
 * initializes remoting metrics with that list and a callback, or asks the existing metrics
 * instance to query servers with the IDENTIFY type. Each time the callback is called, it rebuilds
 * the list across all projects open at that moment.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingEngineCantBeStartedException;
import com.talnolio.jrebel.remoting.metrics.MetricsType;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;
import com.talnolio.jrebel.remoting.metrics.RemotingProjectListCallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class RemotingMetricsStartupActivity implements StartupActivity {
  @Override
  public void runActivity(@NotNull Project project) {
    final List<com.talnolio.jrebel.remoting.Project> remotingProjects = findRemotingProjects(project);

    RemotingNotifier.showRemoteSecurityUpgradedNotification(remotingProjects.size() > 0);

    Boolean usageReportingEnabled = JRebelConfiguration.getDefault().usageReportingEnabled().getValue();
    if (usageReportingEnabled) {
      final RemotingMetrics remotingMetrics = RemotingMetrics.getInstanceOrNull();
      // No metrics instance exists yet, so one is created; otherwise the existing one gets an
      // IDENTIFY query for this project's remote projects only.
      if (remotingMetrics == null) {
        RemotingMetrics.init(remotingProjects, getProjectListCallback());
      } else {
        remotingMetrics.queryRemoteServersAndForwardMetrics(remotingProjects, MetricsType.IDENTIFY);
      }
    }
  }

  @NotNull
  private List<com.talnolio.jrebel.remoting.Project> findRemotingProjects(@NotNull Project project) {
    final List<com.talnolio.jrebel.remoting.Project> remotingProjects = new ArrayList<com.talnolio.jrebel.remoting.Project>();
    final Module[] modules = ModuleManager.getInstance(project).getModules();
    for (Module module : modules) {
      final JRebelFacet jRebelFacet = JRebelFacet.getInstance(module);
      if (jRebelFacet != null && jRebelFacet.isReadyToRemote()) {
        RemotingComponent remotingComponent = module.getComponent(RemotingComponent.class);
        if (remotingComponent != null) {
          try {
            final RemotingEngineProvider engineProvider = remotingComponent.getEngineProvider();
            final com.talnolio.jrebel.remoting.Project remotingProject = engineProvider.getEngine().getProject();
            remotingProjects.add(remotingProject);
          } catch (RemotingEngineCantBeStartedException ignore) {
          }
        }
      }
    }
    return remotingProjects;
  }

  @NotNull
  private RemotingProjectListCallback getProjectListCallback() {
    final RemotingProjectListCallback callback = new RemotingProjectListCallback() {
      @Override
      public List<com.talnolio.jrebel.remoting.Project> getAllRemotingProjects() {
        final List<com.talnolio.jrebel.remoting.Project> remotingProjects = new ArrayList<com.talnolio.jrebel.remoting.Project>();
        // Runs findRemotingProjects for every open project on each call, which can build engines
        // as a side effect.
        for (Project openProject : ProjectManager.getInstance().getOpenProjects()) {
          remotingProjects.addAll(findRemotingProjects(openProject));
        }
        return remotingProjects;
      }
    };
    return callback;
  }
}
