/*
 * Adapts the IDE to the shared IdeInstance abstraction. The constructor hands the base class a
 * storage whose string reads and writes go to the plugin's JRebelSettingsState settings. The
 * module list is rebuilt from all projects open at the moment of each call.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.ArrayList;
import java.util.List;

public class IntelliJInstallation extends IdeInstance {

  IntelliJInstallation() {
    super(new Storage());
  }

  // --- IDE modules getter
  @Override
  public List<IdeModule> getModules() {
    // Builds a new list on every call by walking each open project's modules, so it reflects
    // projects opened or closed since the last call; with no open projects it is empty.
    List<IdeModule> ideModules = new ArrayList<IdeModule>();
    Project[] projects = ProjectManager.getInstance().getOpenProjects();
    for (Project project : projects) {
      Module[] modules = ModuleManager.getInstance(project).getModules();
      for (Module module : modules) {
        ideModules.add(new IntellijIdeModule(module));
      }
    }
    return ideModules;
  }

  /** An IdeStorage backed by the plugin's JRebelSettingsState. */
  private static final class Storage extends IdeStorage {

    @Override
    public String getString(String key) {
      return JRebelSettingsState.getSettings().readIdeInstallationStorage(key);
    }

    @Override
    public void setString(String key, String value) {
      JRebelSettingsState.getSettings().writeIdeInstallationStorage(key, value);
    }

  }

}
