/*
 * Builds the tool window panel: a toolbar row above a scrollable ModuleTable backed by a
 * ModuleTableModel for the project. The left toolbar holds the synchronize button and the right
 * one holds the platform's settings action. Buttons that read their module from a table get the
 * table as their context component through the ToolwindowContext. That context is run once at
 * construction and exposed so callers can apply it again. Pressing Enter in the table opens the
 * facet of the selected module.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBInsets;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.toolwindow.actions.ModuleFromJBTable;
import com.talnolio.javarebel.idea.plugin.toolwindow.actions.ToolWindowSynchronize;
import com.talnolio.javarebel.idea.plugin.toolwindow.tree.ToolwindowContext;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

public class JRebelModuleWindow {
  public static final String DISPLAY_NAME = "Panel";

  private final JPanel mainPanel;
  private DefaultActionGroup group;
  private ModuleTable table;
  private final ToolwindowContext toolwindowContext;

  public JRebelModuleWindow(Project project, ToolWindow toolWindow) {
    JPanel tablePanel = new JBPanel(new BorderLayout());

    ModuleTableModel model = new ModuleTableModel(project);

    table = new ModuleTable(model);
    table.setName("rebel.module.table");

    // The table also acts as the model's message shower, so the model reports through the same
    // table it feeds.
    model.setMessageShower(table);

    tablePanel.add(createToolbarPanel(), BorderLayout.NORTH);

    JBScrollPane pane = new JBScrollPane(table);
    pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    tablePanel.add(pane, BorderLayout.CENTER);

    bindEnterKeyToTable(table);
    // The group must already exist when setContext runs; it is assigned inside createToolbarPanel,
    // which is called above.
    this.toolwindowContext = new ToolwindowContext() {
      @Override
      public void setContext() {
        // Only children that are both ModuleFromJBTable and AnActionButton are bound; in this
        // group that is just the synchronize button.
        for(AnAction action : group.getChildren(null)) {
          if(action instanceof ModuleFromJBTable && action instanceof AnActionButton) {
            ((AnActionButton)action).setContextComponent(table);
          }
        }
      }
    };
    // Without a context component, ToolWindowAction.getModule returns null and the synchronize
    // button stays disabled, so the binding is done immediately.
    toolwindowContext.setContext();
    this.mainPanel = tablePanel;
  }

  public ToolwindowContext getToolwindowContext() {
    return toolwindowContext;
  }

  private JPanel createToolbarPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    group = new DefaultActionGroup();
    // The synchronize button is added after the toolbar is created; the toolbar reads the group's
    // children when it updates.
    final JComponent toolbar = ActionManager.getInstance().createActionToolbar("unknown", group, true).getComponent();
    AnActionButton synchronizeButton = createSynchronizeButton();
    group.add(synchronizeButton);

    // Column 0 with weightx 1.0 takes all spare width, and anchor 17 (WEST) with fill 0 (NONE)
    // keeps the left toolbar at the left edge.
    panel.add(toolbar, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 17, 0, new JBInsets(0, 0, 0, 0), 0, 0));
    DefaultActionGroup rightGroup = new DefaultActionGroup();
    final JComponent rToolbar = ActionManager.getInstance().createActionToolbar("unknown", rightGroup, true).getComponent();
    rightGroup.add(ActionManager.getInstance().getAction("ToolWindowOpenSettings"));
    // The cast is guarded because the returned component's type is not fixed; NOWRAP keeps the
    // settings button on a single row.
    if (rToolbar instanceof ActionToolbarImpl) {
      ActionToolbarImpl rToolbarImpl = (ActionToolbarImpl) rToolbar;
      rToolbarImpl.setLayoutPolicy(ActionToolbar.NOWRAP_LAYOUT_POLICY);
    }

    // Column 1 with weightx 0.0 gets only its preferred width, and anchor 13 (EAST) pins the
    // settings toolbar to the right edge.
    panel.add(rToolbar, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 13, 0, new JBInsets(0, 0, 0, 0), 0, 0));

    return panel;
  }

  private AnActionButton createSynchronizeButton() {
    AnActionButton synchronizeButton = new ToolWindowSynchronize();
    Presentation buttonPresentation = synchronizeButton.getTemplatePresentation();
    buttonPresentation.setText("Synchronize module");
    buttonPresentation.setDescription("Synchronizes module with remote server");
    buttonPresentation.setIcon(RebelImage.CLOUD_16X16.getIcon());
    return synchronizeButton;
  }

  public JPanel getPanel() {
    return mainPanel;
  }

  /**
   * The shortcut is registered on the table itself, so it fires only while the table has focus,
   * and it does nothing when no row is selected.
   */
  private void bindEnterKeyToTable(ModuleTable table){
    new AnAction(){
      @Override
      public void actionPerformed(AnActionEvent anActionEvent){
        Module selectedModule = table.getSelectedModule();
        if (selectedModule != null) {
          JRebelFacetAction.createAndOpenFacet(selectedModule);
        }
      }
    }.registerCustomShortcutSet(CommonShortcuts.ENTER, table);
  }
}
