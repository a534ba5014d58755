package com.talnolio.javarebel.idea.plugin.feature.autocompile;

import com.intellij.compiler.server.BuildManagerListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follows the builds of a project: after a build that the user started while automatic
 * compilation is off, offers once per IDE run to turn it on (JRebel reloads what the build wrote).
 */
public class BuildManagerTracker implements BuildManagerListener {

  private static final AtomicBoolean offered = new AtomicBoolean();

  @Override
  public void buildFinished(Project project, UUID sessionId, boolean isAutomake) {
    if (isAutomake || project.isDisposed() || AutoCompileFeature.isFeatureAlreadyEnabled(project) || !offered.compareAndSet(false, true)) {
      return;
    }
    ApplicationManager.getApplication().invokeLater(() -> {
      if (new AutoCompileDialog(WindowManager.getInstance().getFrame(project)).showAndGet()) {
        AutoCompileFeature.getInstance().setAutoCompileEnabled(true);
      }
    });
  }
}
