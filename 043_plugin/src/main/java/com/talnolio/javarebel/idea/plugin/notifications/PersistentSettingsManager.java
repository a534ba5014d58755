/*
 * Keeps one PersistentSettings object as application state that the IDE writes to
 * jrebel.settings.xml in its config directory. The platform calls getState when saving and
 * loadState after reading the file, and callers reach the component through getInstance.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;

@State(
        name = "JRebel Persistent Settings",
        storages = {
                @Storage(
                        id = "other",
                        file = "$APP_CONFIG$/jrebel.settings.xml")
        }
)
public class PersistentSettingsManager implements PersistentStateComponent<PersistentSettings>, ApplicationComponent {

  private PersistentSettings data = new PersistentSettings();

  public static PersistentSettingsManager getInstance() {
    return ApplicationManager.getApplication().getComponent(PersistentSettingsManager.class);
  }

  public void initComponent() {
  }

  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return "JRebel Persistent Settings";
  }

  @Override
  public PersistentSettings getState() {
    return data;
  }

  @Override
  public void loadState(PersistentSettings data) {
    // Replaces the object outright, so a reference taken earlier from getState no longer sees what
    // is saved; fetch it again.
    this.data = data;
  }
}
