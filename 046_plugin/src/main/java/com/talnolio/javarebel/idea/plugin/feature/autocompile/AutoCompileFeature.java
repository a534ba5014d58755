package com.talnolio.javarebel.idea.plugin.feature.autocompile;

import com.intellij.compiler.CompilerWorkspaceConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.registry.Registry;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Automatic save and compilation, which JRebel reloads from: the IDE builds each project on save,
 * also while the application runs.
 */
public class AutoCompileFeature {

  private static final Log log = Log.getInstance(AutoCompileFeature.class);

  /** The IDE's own setting that lets the automatic build run while an application runs. */
  private static final String ALLOW_WHEN_APP_RUNNING = "compiler.automake.allow.when.app.running";

  private static final AutoCompileFeature instance = new AutoCompileFeature();

  public static AutoCompileFeature getInstance() {
    return instance;
  }

  public static boolean isFeatureAlreadyEnabled(Project project) {
    return CompilerWorkspaceConfiguration.getInstance(project).MAKE_PROJECT_ON_SAVE && Registry.is(ALLOW_WHEN_APP_RUNNING);
  }

  /** As the setup guide's step asks. */
  public void setAutoCompileEnabledFromSetupGuide(boolean enabled) {
    log.info("Automatic compilation enabled from the setup guide: {}", enabled);
    setAutoCompileEnabled(enabled);
  }

  /** Turns automatic compilation on or off in every open project. */
  public void setAutoCompileEnabled(boolean enabled) {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      CompilerWorkspaceConfiguration.getInstance(project).MAKE_PROJECT_ON_SAVE = enabled;
    }
    Registry.get(ALLOW_WHEN_APP_RUNNING).setValue(enabled);
  }
}
