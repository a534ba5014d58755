// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.options.ShowSettingsUtil in its newer form
// (showSettingsDialog(Project, String)) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.options;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.awt.Component;

public abstract class ShowSettingsUtil {

  public static ShowSettingsUtil getInstance() {
    return ApplicationManager.getApplication().getService(ShowSettingsUtil.class);
  }

  public abstract void showSettingsDialog(Project project, ConfigurableGroup[] group);

  public abstract void showSettingsDialog(Project project, String nameToSelect);

  public abstract <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass);

  public abstract boolean editConfigurable(Project project, Configurable configurable);

  public abstract boolean editConfigurable(Project project, Configurable configurable, Runnable advancedInitialization);

  public abstract boolean showCodeStyleSettings(Project project, Class pageToSelect);

  public abstract boolean editConfigurable(Component parent, Configurable configurable);

  public abstract boolean editConfigurable(Component parent, Configurable configurable, Runnable advancedInitialization);

  public abstract boolean editConfigurable(Project project, String dimensionServiceKey, Configurable configurable);

  public abstract boolean editConfigurable(Component parent, String dimensionServiceKey, Configurable configurable);

  public abstract <T extends Configurable> T findProjectConfigurable(Project project, Class<T> confClass);

  public abstract <T extends Configurable> T findApplicationConfigurable(Class<T> confClass);
}
