package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;

import javax.swing.JComponent;

/**
 * The plug-in's dealings with the IDE's plug-in manager.
 */
public class PluginUtil {

  private static final String PLUGINS_SETTINGS = "Plugins";

  /** The project of the screen that holds the component, else the one the IDE is working on. */
  public static Project guessCurrentProject(JComponent component) {
    return ProjectUtil.guessCurrentProject(component);
  }

  /** Opens the IDE's plug-in settings, where the update of this plug-in is offered. */
  public static void updatePluginToLatestStable(Project project) {
    ShowSettingsUtil.getInstance().showSettingsDialog(project, PLUGINS_SETTINGS);
  }

  /**
   * Opens the IDE's plug-in settings as well: nightly builds come through the plug-in repository
   * that the user added there.
   */
  public static void updatePluginToLatestNightly(Project project) {
    ShowSettingsUtil.getInstance().showSettingsDialog(project, PLUGINS_SETTINGS);
  }
}
