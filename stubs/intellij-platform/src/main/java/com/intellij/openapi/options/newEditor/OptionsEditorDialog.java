// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.options.newEditor.OptionsEditorDialog
// (newer than openapi 7.0.3); the IDE provides the real one, the settings dialog. Here the dialog holds one
// OptionsEditor that it hands out under OptionsEditor.KEY.
package com.intellij.openapi.options.newEditor;

import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class OptionsEditorDialog extends DialogWrapper implements DataProvider {

  private final ConfigurableGroup[] groups;

  private final String preselectedDisplayName;

  private final OptionsEditor editor = new OptionsEditor();

  public OptionsEditorDialog(Project project, ConfigurableGroup[] groups, String preselectedConfigurableDisplayName) {
    super(project, true);
    this.groups = groups;
    this.preselectedDisplayName = preselectedConfigurableDisplayName;
    init();
  }

  protected JComponent createCenterPanel() {
    return new JPanel();
  }

  public Object getData(String dataId) {
    return OptionsEditor.KEY.getName().equals(dataId) ? editor : null;
  }
}
