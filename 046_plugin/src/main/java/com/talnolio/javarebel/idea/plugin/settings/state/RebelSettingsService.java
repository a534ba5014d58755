package com.talnolio.javarebel.idea.plugin.settings.state;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Application-level state stored in javarebel.xml under the IDE config directory, shared by all
 * projects.
 */
@com.intellij.openapi.components.State(
    name = "JavaRebelPlugin",
    storages = {
        @Storage("$APP_CONFIG$/javarebel.xml")
    }
)
public class RebelSettingsService implements PersistentStateComponent<RebelSettingsService.State> {

  @NotNull
  public static RebelSettingsService getInstance() {
    return ApplicationManager.getApplication().getService(RebelSettingsService.class);
  }

  // The actual state
  private State state = new State();

  /**
   * Gets the custom javaRebelPath path if newer griffin version is not used.
   *
   */
  public String getJavaRebelPath() {
    return state.javaRebelPath;
  }

  /**
   * Sets the custom javaRebelPath path if newer griffin version is not used.
   *
   */
  public void setJavaRebelPath(String javaRebelPath) {
    state.javaRebelPath = javaRebelPath;
  }

  /**
   * Gets if embedded griffin should be used.
   *
   */
  public boolean isGriffin() {
    return state.griffin;
  }

  /**
   * Sets if embedded griffin should be used.
   *
   */
  public void setGriffin(boolean griffin) {
    state.griffin = griffin;
  }

  /**
   * Gets the selected radio button on the configuration page.
   *
   */
  public int getSettingsStartupRadioSelection() {
    return state.settingsStartupRadioSelection;
  }

  /**
   * Sets the selected radio button on the configuration page.
   *
   */
  public void setSettingsStartupRadioSelection(int settingsStartupRadioSelection) {
    state.settingsStartupRadioSelection = settingsStartupRadioSelection;
  }

  @Override
  public State getState() {
    return state;
  }

  @Override
  public void loadState(@NotNull State state) {
    // Replaces the whole state object, so getState afterwards returns the instance the platform
    // loaded.
    this.state = state;
  }

  /**
   * Returns the path relative to JRebel libraries and libraries themselves
   *
   */
  @NotNull
  public static String getRebelPath() {
    RebelSettingsService rebelSettingsService = getInstance();
    String rebelPath = null;

    if (!rebelSettingsService.isGriffin()) {
      rebelPath = rebelSettingsService.getJavaRebelPath();
    }

    if (rebelPath == null) {
      rebelPath = EmbeddedJRebelPath.getGriffinAgentPath();
    }

    if (rebelPath == null) {
      // Neither a custom path nor the bundled griffin agent is available
      throw new RuntimeException("Could not find any JRebel Agent");
    }

    return rebelPath.trim();
  }

  public static class State {

    /**
     * User selected custom absolute path for javarebel.jar to run with instead of griffin
     */
    public String javaRebelPath;

    /**
     * Should the bundled griffin not be used, but instead custom path through javaRebelPath
     */
    public boolean griffin = true;

    /**
     * 0 selects the first radio button until the user picks another.
     */
    public int settingsStartupRadioSelection = 0;

    /**
     * Backing map for IntellijIdeCommonStorage; it is persisted together with the rest of the
     * state.
     */
    public Map<String, String> ideInstallationStorage = new HashMap<>();
  }

  // Looks up the service on every call, so reads and writes reach the current state even after
  // loadState has replaced it.
  public static class IntellijIdeCommonStorage extends IdeStorage {
    @Override
    public String getString(String key) {
      return getInstance().state.ideInstallationStorage.get(key);
    }

    @Override
    public void setString(String key, String value) {
      getInstance().state.ideInstallationStorage.put(key, value);
    }
  }
}
