/*
 * Settings page named Advanced that delegates to an AdvancedSettingsEditor, which createComponent
 * creates lazily and disposeUIResources drops again. isModified, reset and apply read the editor
 * field directly, so they expect createComponent to have run since the last disposal. getInstance
 * finds the registered instance through JRebelSettingsComponent.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.ConfigurationException;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;

public class AdvancedConfigurable implements JRebelSettingsComponent.JRebelSettingsConfigurable {

  private AdvancedSettingsEditor editor;

  public AdvancedConfigurable() {}

  public static AdvancedConfigurable getInstance() {
    return JRebelSettingsComponent.getInstance().getConfigurable(AdvancedConfigurable.class);
  }

  @Nls
  public String getDisplayName() {
    return "Advanced";
  }

  public Icon getIcon() {
    return null;
  }

  public String getHelpTopic() {
    return null;
  }

  public JComponent createComponent() {
    return this.getEditor().getRootComponent();
  }

  private AdvancedSettingsEditor getEditor() {
    if (this.editor == null) {
      this.editor = new AdvancedSettingsEditor();
    }
    return this.editor;
  }

  public boolean isModified() {
    return this.editor.isModified();
  }

  public void apply() throws ConfigurationException {
    // Validation runs first; if checkConfig throws, save is skipped and nothing is stored.
    this.editor.checkConfig();
    this.editor.save();
  }

  public void reset() {
    this.editor.reset();
  }

  public void disposeUIResources() {
    this.editor = null;
  }

  public boolean isEditorInstantiated() {
    return this.editor != null;
  }

}
