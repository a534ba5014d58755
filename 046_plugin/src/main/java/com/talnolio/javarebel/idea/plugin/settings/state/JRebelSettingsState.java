/*
 * An application-level component that persists JRebelSettings to javarebel.xml in the IDE config
 * directory and exposes them through static accessors. A default instance exists from class load,
 * and initComponent replaces it with the platform-created one. getRebelPath resolves the agent
 * path from whichever instance is current.
 */
package com.talnolio.javarebel.idea.plugin.settings.state;

import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettings;

import org.jetbrains.annotations.NotNull;

@State(name = "JavaRebelPlugin", storages = {@Storage(file = "$APP_CONFIG$/javarebel.xml")})
public class JRebelSettingsState implements ApplicationComponent, PersistentStateComponent<JRebelSettings> {
  private static volatile JRebelSettingsState instance = new JRebelSettingsState();
  private volatile JRebelSettings settings = new JRebelSettings();

  @NotNull
  public static JRebelSettings getSettings() {
    return instance.settings;
  }

  @NotNull
  public static String getRebelPath() {
    String agentPath;
    // With griffin true, the bundled agent path is used and any javaRebelPath is ignored.
    if (getSettings().getGriffin()) {
      agentPath = EmbeddedJRebelPath.getGriffinAgentPath();
    } else {
      agentPath = getSettings().getJavaRebelPath();
    }

    // Either source may give null, for example when griffin is false and no path was ever set;
    // that case throws rather than returning.
    if (agentPath == null) {
      throw new RuntimeException("Could not find any JRebel Agent");
    }

    return agentPath.trim();
  }

  @Override
  public void initComponent() {
    // Before this runs, static callers read the settings of the instance created at class load.
    instance = this;
  }

  @Override
  public void disposeComponent() {

  }

  @NotNull
  @Override
  public String getComponentName() {
    return getClass().getName();
  }

  @Override
  public JRebelSettings getState() {
    return this.settings;
  }

  @Override
  public void loadState(@NotNull JRebelSettings state) {
    this.settings = state;

    // This migrates the deprecated flag: a saved embedded=true becomes griffin=true, and embedded
    // is cleared so later saves no longer carry it.
    if (this.settings.getEmbedded()) {
      this.settings.setGriffin(true);
      this.settings.setEmbedded(false);
    }
  }
}
