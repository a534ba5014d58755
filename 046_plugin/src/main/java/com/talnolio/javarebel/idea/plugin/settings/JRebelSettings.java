/*
 * Holds the plugin's application-level settings: a custom agent path, a flag that chooses the
 * bundled agent over that path, a deprecated embedded flag, a startup radio index, and a map of
 * IDE names to home directories. Plain getters and setters back the fields, and the map accessors
 * only delegate to the IntelliJStorage field.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelSettings {
  private String javaRebelPath;
  private boolean embedded;
  private boolean griffin;
  private int settingsStartupRadioSelection;

  private final IntelliJStorage intellijStorage = new IntelliJStorage();

  public JRebelSettings() {
    this.embedded = false;
    // Griffin defaults to true, so fresh settings resolve the bundled agent while javaRebelPath is
    // still null.
    this.griffin = true;
    this.settingsStartupRadioSelection = 0;
  }

  @Nullable
  public String getJavaRebelPath() {
    return this.javaRebelPath;
  }

  public void setJavaRebelPath(@NotNull String javaRebelPath) {
    this.javaRebelPath = javaRebelPath;
  }

  @Deprecated
  public boolean getEmbedded() {
    return this.embedded;
  }

  @Deprecated
  public void setEmbedded(boolean embedded) {
    this.embedded = embedded;
  }

  public boolean getGriffin() {
    return this.griffin;
  }

  public void setGriffin(boolean griffin) {
    this.griffin = griffin;
  }

  public int getSettingsStartupRadioSelection() {
    return settingsStartupRadioSelection;
  }

  public void setSettingsStartupRadioSelection(int settingsStartupRadioSelection) {
    this.settingsStartupRadioSelection = settingsStartupRadioSelection;
  }

  public Map<String, String> getIdeInstallationStorage() {
    return intellijStorage.getCopy();
  }

  public void setIdeInstallationStorage(Map<String, String> ideInstallationStorage) {
    intellijStorage.setValues(ideInstallationStorage);
  }

  @Nullable
  public String readIdeInstallationStorage(String key) {
    return intellijStorage.get(key);
  }

  public void writeIdeInstallationStorage(String ideName, String ideHome) {
    intellijStorage.put(ideName, ideHome);
  }
}
