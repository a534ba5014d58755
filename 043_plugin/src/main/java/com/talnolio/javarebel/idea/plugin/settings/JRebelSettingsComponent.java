/*
 * Provides the plugin's root settings page and its four child pages, and acts as its own
 * ConfigurableProvider by returning one shared instance. The child pages are built on first
 * request and cached in a fixed order: startup, remote servers, advanced, about. The root page's
 * content comes from a JRebelSettingsEditor that is created lazily, checked and saved on apply,
 * refreshed on reset, and dropped when UI resources are disposed.
 * findAnyAlreadyInstantiatedJRebelConfigurable() reports an open page without building any page
 * that does not exist yet.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;
import com.intellij.openapi.options.ConfigurationException;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupConfigurable;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * User interface for Intellij options
 */
public class JRebelSettingsComponent extends ConfigurableProvider implements Configurable, Configurable.Composite, ApplicationComponent {

  private static JRebelSettingsComponent instance;

  /**
   * Null until getConfigurables() first runs; after that, the same page objects are returned on
   * every call.
   */
  private JRebelSettingsConfigurable[] configurables;
  /**
   * Null until the root page's UI is first needed, and null again after disposeUIResources().
   */
  private JRebelSettingsEditor editor;

  public Configurable[] getConfigurables() {
    if (configurables == null) {
      // The list is only a step toward the array; the order written here is the order in which
      // pages are returned and searched.
      ArrayList<JRebelSettingsConfigurable> list =
          new ArrayList<JRebelSettingsConfigurable>(Arrays.asList(new JRebelSettingsConfigurable[] {
              new StartupConfigurable(),
              new RemoteServersConfigurable(),
              new AdvancedConfigurable(),
              new AboutConfigurable()
          }));
      configurables = list.toArray(new JRebelSettingsConfigurable[list.size()]);
    }
    return configurables;
  }

  @Nullable
  public <T extends Configurable> T getConfigurable(Class<T> configurableKlass) {
    // Pages are checked in getConfigurables() order, and the first one whose class the requested
    // class can be assigned to is returned; the result is null when none matches, and the cast is
    // unchecked.
    for (Configurable configurable : getConfigurables()) {
      if (configurable.getClass().isAssignableFrom(configurableKlass)) {
        return (T) configurable;
      }
    }

    return null;
  }

  @Nullable
  public Configurable createConfigurable() {
    // The platform gets the same shared instance that getInstance() returns to every other caller.
    return getInstance();
  }

  public static JRebelSettingsComponent getInstance() {
    // Created on the first call and kept for the life of the class.
    if (instance == null) {
      instance = new JRebelSettingsComponent();
    }
    return instance;
  }

  @NotNull
  public String getComponentName() {
    if ("JRebelSettingsComponent" == null) {
       throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/talnolio/javarebel/idea/plugin/settings/JRebelSettingsComponent", "getComponentName"));
    }
    return "JRebelSettingsComponent";
  }

  public void initComponent() {
  }

  public void disposeComponent() {
  }

  @Nls
  public String getDisplayName() {
    return "JRebel";
  }

  @Nullable
  public Icon getIcon() {
    return RebelImage.JREBEL_16X16.getIcon();
  }

  @Nullable
  @NonNls
  public String getHelpTopic() {
    return null;
  }

  @Override
  public JComponent createComponent() {
    return getEditor().getRootComponent();
  }

  public boolean isModified() {
    return getEditor().isModified();
  }

  public void apply() throws ConfigurationException {
    // checkConfig() runs before save(), so a ConfigurationException it throws leaves the settings
    // unsaved.
    getEditor().checkConfig();
    getEditor().save();
  }

  public void reset() {
    refresh();
  }

  private JRebelSettingsEditor getEditor() {
    if (editor == null) {
      editor = new JRebelSettingsEditor();
    }
    return editor;
  }

  @Override
  public void disposeUIResources() {
    // Setting the editor to null makes the next createComponent() build a fresh one.
    editor.dispose();
    editor = null;
  }

  public void refresh() {
    getEditor().refresh();
  }

  public Configurable findAnyAlreadyInstantiatedJRebelConfigurable() {
    // The root page counts as open when its editor exists; child pages are checked only if already
    // built, so this call never creates them.
    if (editor != null) {
      return this;
    }
    if (configurables == null) {
      return null;
    }

    for (JRebelSettingsConfigurable configurable : configurables) {
      if (configurable.isEditorInstantiated()) {
        return configurable;
      }
    }

    return null;
  }

  /**
   * Lets findAnyAlreadyInstantiatedJRebelConfigurable() ask a child page whether its editor exists
   * without building it.
   */
  public interface JRebelSettingsConfigurable extends Configurable {
    boolean isEditorInstantiated();
  }

}
