/*
 * Forwards each IDE storage read and write to installation-level storage in the JRebel settings
 * state.
 */
package com.talnolio.javarebel.idea.plugin;

import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;
import com.talnolio.jrebel.ide.common.IdeStorage;

/**
 * IdeStorage backed by the JRebel settings of the IntelliJ installation.
 */
public class IntelliJInstallation extends IdeStorage {
  @Override
  public String getString(final String key) {
    // The settings object is looked up anew on each call, never held in a field.
    return JRebelSettingsState.getSettings().readIdeInstallationStorage(key);
  }

  @Override
  public void setString(final String key, final String value) {
    JRebelSettingsState.getSettings().writeIdeInstallationStorage(key, value);
  }
}
