/*
 * Project component that exposes the remoting settings page. It builds one RemotingEditor in
 * initComponent and forwards the Configurable calls createComponent, isModified, apply and reset
 * to it. initComponent must therefore run before those calls, or the editor field is still null.
 * The project open and close hooks do nothing.
 */
package com.talnolio.javarebel.idea.plugin.remoting.settings;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class RemotingSettingsComponent implements ProjectComponent, Configurable {
  private RemotingEditor editor;
  private Project project;
  
  public RemotingSettingsComponent(Project project) {
    this.project = project;
  }

  @Override
  public void initComponent() {
    // The editor is built here rather than in the constructor, and each later settings call
    // depends on it existing.
    editor = new RemotingEditor(project);
  }

  @Override
  public void disposeComponent() {

  }

  @Nls
  @Override
  public String getDisplayName() {
    return "JRebel remoting";
  }

  @SuppressWarnings("unused")
  @Override
  public Icon getIcon() {
    return null;
  }

  @SuppressWarnings("unused")
  @Override
  public String getHelpTopic() {
    return null;
  }

  @Override
  public void projectOpened() {

  }

  @Override
  public void projectClosed() {

  }

  @NotNull
  @Override
  public String getComponentName() {
    return "RemotingSettingsComponent";
  }

  @Override
  public JComponent createComponent() {
    // The same editor panel is handed out on every call rather than a new one.
    return this.editor.getRootComponent();
  }

  @Override
  public boolean isModified() {
    return this.editor.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    // Any ConfigurationException from the editor passes straight through to the settings dialog.
    this.editor.apply();
  }

  @Override
  public void reset() {
    this.editor.reset();
  }

  @Override
  public void disposeUIResources() {
  }
}
