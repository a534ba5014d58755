package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;

import org.jetbrains.annotations.NotNull;

/**
 * Stores user settings for JRebel Plugin at application level.
 */
@State(name = "JavaRebelPlugin", storages = {
  @Storage(id = "javarebel", file = "$APP_CONFIG$/javarebel.xml")
})
public class JRebelSettingsState implements ApplicationComponent, PersistentStateComponent<JRebelSettings> {

  // Starts as a standalone instance so getSettings() works before the platform calls
  // initComponent().
  private static volatile JRebelSettingsState instance = new JRebelSettingsState();

  // Volatile, because loadState replaces the whole object and static readers may be on other
  // threads.
  private volatile JRebelSettings settings = new JRebelSettings();

  /**
   * Loads the local state.
   * @return The local JRebel settings
   */
  @NotNull
  public static JRebelSettings getSettings() {
    // Returns the live object, not a copy. A later loadState swaps the reference, and references
    // taken earlier keep the old object.
    return instance.settings;
  }

  /**
   * Loads path to the used JavaRebel jar.
   * @return The path to JavaRebel jar
   */
  @NotNull
  public static String getRebelPath() {
    // Precedence: the Griffin agent, then the embedded legacy agent, then the user-configured
    // path.
    String selectedPath;
    if(JRebelSettingsState.getSettings().getGriffin()) {
      //griffin agent
      selectedPath = EmbeddedJRebelPath.getGriffinAgentPath();
    } else if (JRebelSettingsState.getSettings().getEmbedded()) {
      // embedded agent
      selectedPath = EmbeddedJRebelPath.getLegacyAgentPath();
    } else {
      // external jrebel
      selectedPath = JRebelSettingsState.getSettings().getJavaRebelPath();
    }
    //check path
    if( selectedPath == null ) {
      // Null means no path was resolved, so callers never receive null. The result is trimmed of
      // surrounding whitespace.
      throw new RuntimeException("Could not find any JRebel Agent");
    }

    return selectedPath.trim();
  }

  @Override
  public void initComponent() {
    // Replaces the static fallback with the platform-managed instance, so state loaded through
    // loadState becomes visible to getSettings().
    instance = this;
  }

  @Override
  public void disposeComponent() {}

  @NotNull
  @Override
  public String getComponentName() {
    return getClass().getName();
  }

  @Override
  public JRebelSettings getState() {
      // Hands the same object to persistence that getSettings() returns.
      return settings;
  }

  @Override
  public void loadState(@NotNull JRebelSettings state) {
    settings = state;
  }
}
