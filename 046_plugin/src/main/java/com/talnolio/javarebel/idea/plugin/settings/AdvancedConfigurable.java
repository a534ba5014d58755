/*
 * Settings page that delegates to an AdvancedSettingsEditor created lazily. createComponent builds
 * the editor, and the other lifecycle methods forward to it until disposeUIResources drops it.
 * isModified, apply and reset use the editor without a null check, so createComponent must have
 * run first.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;

public class AdvancedConfigurable implements Configurable {

  private final String displayName;
  /**
   * Null before createComponent and again after disposeUIResources.
   */
  private AdvancedSettingsEditor editor;

  public AdvancedConfigurable(String displayName) {
    this.displayName = displayName;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public String getHelpTopic() {
    return null;
  }

  @Override
  public JComponent createComponent() {
    return getEditor().getRootComponent();
  }

  private AdvancedSettingsEditor getEditor() {
    if (editor == null) {
      editor = new AdvancedSettingsEditor();
    }
    return editor;
  }

  @Override
  public boolean isModified() {
    return editor.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    // If checkConfig throws a ConfigurationException, save is never reached and nothing is stored.
    editor.checkConfig();
    editor.save();
  }

  @Override
  public void reset() {
    editor.reset();
  }

  @Override
  public void disposeUIResources() {
    editor.dispose();
    editor = null;
  }
}
