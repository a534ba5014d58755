/*
 * Settings page for remote servers that creates a RemoteServersEditor lazily and delegates the
 * modified check, apply and reset to it. createComponent and disposeUIResources both drop the
 * current editor, so each new component gets a fresh editor.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteServersConfigurable implements JRebelSettingsComponent.JRebelSettingsConfigurable, Configurable.NoScroll {

  RemoteServersEditor editor;

  public static RemoteServersConfigurable getInstance() {
    return JRebelSettingsComponent.getInstance().getConfigurable(RemoteServersConfigurable.class);
  }

  @Override
  public boolean isEditorInstantiated() {
    return editor != null;
  }

  @Nls
  public String getDisplayName() {
    return "Remote servers";
  }

  @Nullable
  public String getHelpTopic() {
    return null;
  }

  @Nullable
  public JComponent createComponent() {
    editor = null;
    return getEditor().getRootComponent();
  }

  public boolean isModified() {
    return getEditor().isModified();
  }

  public void apply() throws ConfigurationException {
    getEditor().apply();
  }

  public void reset() {
    getEditor().reset();
  }

  public void disposeUIResources() {
    editor = null;
  }

  @NotNull
  private RemoteServersEditor getEditor() {
    // Creating the editor on demand lets isModified, apply and reset work even when called before
    // createComponent.
    if (this.editor == null) {
      this.editor = new RemoteServersEditor();
    }

    return this.editor;
  }
}
