/*
 * IntelliJ application component whose JRebelSettings are persisted to javarebel.xml through
 * @State. It also supplies the JRebel settings page with three child pages and resolves the JRebel
 * jar path. The editor is created lazily and dropped in disposeUIResources. apply validates the
 * input, copies it into settings and then restarts both notification components with the new
 * values.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.notifications.LicenseNotificationComponent;
import com.talnolio.javarebel.idea.plugin.notifications.StatsNotificationComponent;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "JavaRebelPlugin",
       storages = {@Storage(id="javarebel", file = "$APP_CONFIG$/javarebel.xml")})
public class JRebelSettingsComponent implements ApplicationComponent, Configurable, PersistentStateComponent<JRebelSettings>, Configurable.Composite {

  private Configurable[] configurables;

  private JRebelSettings settings = new JRebelSettings();
  private JRebelSettingsEditor editor;

  public Configurable[] getConfigurables() {
    // Built on the first request and reused afterwards.
    if (configurables == null) {
      configurables = new Configurable[] {
        new ActivationConfigurable(),
        new AdvancedConfigurable(),
        new PluginsConfigurable()
      };
    }
    return configurables;
  }

  public static JRebelSettingsComponent getInstance() {
    return (JRebelSettingsComponent) ApplicationManager.getApplication().getComponent(JRebelSettingsComponent.class);
  }

  public String getRebelPath() {
    // The embedded flag picks the bundled jar path; otherwise the user's chosen path is used.
    if(settings.getEmbedded()) {
      return EmbeddedJRebelPath.getRebelPath();
    } else {
      return settings.getJavaRebelPath();
    }
  }

  @NotNull
  public String getComponentName() {
    return "JRebelSettingsComponent";
  }

  public void initComponent() { }

  public void disposeComponent() { }

  @Nls
  public String getDisplayName() {
    return "JRebel";
  }

  @Nullable
  public Icon getIcon() {
    return JRebelIcons.JREBEL_ICON_16x16;
  }

  @Nullable
  @NonNls
  public String getHelpTopic() {
    return null;
  }

  public JComponent createComponent() {
    return getEditor().getRootComponent();
  }

  public boolean isModified() {
    return getEditor().isModified(settings);
  }

  public void apply() throws ConfigurationException {
    // If checkConfig throws, exportTo never runs, so settings keep their previous values.
    getEditor().checkConfig();

    getEditor().exportTo(settings);

    // Runs after export so the notification components see the new settings.
    StatsNotificationComponent.getInstance().startOrStopNotifications(settings);
    LicenseNotificationComponent.getInstance().startOrStopNotifications(settings);
  }

  public void reset() {
    getEditor().importFrom(settings);
  }

  private JRebelSettingsEditor getEditor() {
    // A new editor is created after disposeUIResources has cleared the previous one.
    if (editor == null) {
      editor = new JRebelSettingsEditor();
    }
    return editor;
  }

  public void disposeUIResources() {
    editor = null;
  }

  public JRebelSettings getState() {
    // Returns the same object that apply edits, so the platform persists the current values.
    return settings;
  }

  public void loadState(JRebelSettings state) {
    // Replaces the settings object; an open editor shows the new values only after reset.
    this.settings = state;
  }

}
