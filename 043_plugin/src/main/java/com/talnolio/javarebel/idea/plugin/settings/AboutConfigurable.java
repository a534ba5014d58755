/*
 * Supplies the read-only About page of the plugin settings: a fixed title and icon, with the panel
 * built lazily by an AboutEditor on the first createComponent call. Nothing here can be edited, so
 * isModified is always false and apply, reset and disposal do nothing.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.ConfigurationException;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class AboutConfigurable implements JRebelSettingsComponent.JRebelSettingsConfigurable {

  private AboutEditor editor;

  /**
   * True once createComponent has run, and it stays true because disposeUIResources never clears
   * the editor.
   */
  public boolean isEditorInstantiated() {
    return editor != null;
  }

  @Nls
  public String getDisplayName() {
    return "About";
  }

  public Icon getIcon() {
    return RebelImage.ZT_32X32.getIcon();
  }

  @Nullable
  public String getHelpTopic() {
    return null;
  }

  @Nullable
  public JComponent createComponent() {
    return getEditor().getRootComponent();
  }

  private AboutEditor getEditor() {
    if (this.editor == null) {
      this.editor = new AboutEditor();
    }
    return this.editor;
  }

  public boolean isModified() {
    return false;
  }

  public void apply() throws ConfigurationException {}

  public void reset() {}

  public void disposeUIResources() {}

}
