package com.talnolio.javarebel.idea.plugin.settings;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plugin settings state. By default Griffin is on and embedded is off.
 */
public class JRebelSettings {

  private String javaRebelPath;
  /**
   * Notifications default to on.
   */
  private boolean notifications = true;
  private boolean embedded = false;
  private boolean griffin = true;
  private int settingsStartupRadioSelection = 0;
  /**
   * Final field: setIdeInstallationStorage replaces the stored values, not the storage object.
   */
  private final IntelliJStorage intellijStorage = new IntelliJStorage();

  @Nullable
  public String getJavaRebelPath() {
    return javaRebelPath;
  }

  public void setJavaRebelPath(@NotNull String javaRebelPath) {
    // Enforces the @NotNull contract at runtime. The getter can still return null until this is
    // called.
    if (javaRebelPath == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "javaRebelPath", "com/talnolio/javarebel/idea/plugin/settings/JRebelSettings", "setJavaRebelPath"));
    }
    this.javaRebelPath = javaRebelPath;
  }

  public boolean getNotifications() {
    return notifications;
  }

  public void setNotifications(boolean notifications) {
    this.notifications = notifications;
  }

  /**
   * Use only legacy/embedded jrebel (without Griffin)
   */
  public boolean getEmbedded() {
    return embedded;
  }

  public void setEmbedded(boolean embedded) {
    this.embedded = embedded;
  }

  /**
   * Use JRebel 6. If false and embedded is false, then an external agent is used
   */
  public boolean getGriffin() {
    return griffin;
  }

  public void setGriffin(boolean griffin) {
    this.griffin = griffin;
  }

  /**
   * Radio button the user last selected in the startup settings.
   */
  public int getSettingsStartupRadioSelection() {
    return settingsStartupRadioSelection;
  }

  /**
   * The value is stored as given, with no range check.
   */
  public void setSettingsStartupRadioSelection(int settingsStartupRadioSelection) {
    this.settingsStartupRadioSelection = settingsStartupRadioSelection;
  }

  /**
   * @return copy of the stored values
   */
  public Map<String, String> getIdeInstallationStorage() {
    return intellijStorage.getCopy();
  }

  public void setIdeInstallationStorage(Map<String, String> map) {
    intellijStorage.setValues(map);
  }

  /**
   * @return stored value, or null if none found
   */
  @Nullable
  public String readIdeInstallationStorage(String key) {
    return intellijStorage.get(key);
  }

  public void writeIdeInstallationStorage(String key, String value) {
    intellijStorage.put(key, value);
  }
}
