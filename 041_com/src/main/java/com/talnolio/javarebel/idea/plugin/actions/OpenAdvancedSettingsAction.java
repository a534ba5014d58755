/*
 * Opens the IDE settings dialog with the plugin's advanced settings page already selected. open
 * builds an options dialog over the IDE configurables group and attaches a one-shot hook that
 * selects the AdvancedConfigurable in the dialog's editor. show then displays the dialog.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.options.ex.IdeConfigurablesGroup;
import com.intellij.openapi.options.newEditor.OptionsEditor;
import com.intellij.openapi.options.newEditor.OptionsEditorDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;
import com.talnolio.javarebel.idea.plugin.settings.AdvancedConfigurable;

public class OpenAdvancedSettingsAction extends AnAction {

  public void actionPerformed(AnActionEvent anActionEvent) {
    open(anActionEvent.getProject());
  }

  public static void open() {
    // With no event to supply a project, the current one is guessed and no component is given as a
    // hint.
    open( ProjectUtil.guessCurrentProject( null ) );
  }

  public static void open(Project project) {
    ConfigurableGroup[] cg = new ConfigurableGroup[] { new IdeConfigurablesGroup() };

    final AdvancedConfigurable configurable = AdvancedConfigurable.getInstance();

    final OptionsEditorDialog dialog = new OptionsEditorDialog(project, cg, "Advanced");
    // The selection waits until the content pane is first shown, because the editor is fetched
    // from the dialog's data at that point; Once runs showNotify only the first time.
    new UiNotifyConnector.Once(dialog.getContentPane(), new Activatable.Adapter() {
      public void showNotify() {
        OptionsEditor editor = (OptionsEditor) dialog.getData(OptionsEditor.KEY.getName());
        editor.select(configurable);
      }
    });
    dialog.show();
  }
}
