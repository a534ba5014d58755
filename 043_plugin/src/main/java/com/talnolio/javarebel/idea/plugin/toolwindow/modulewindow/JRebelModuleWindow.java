/*
 * Builds the module panel of the tool window: a table of project modules under a toolbar strip,
 * with the synchronize action on the left and the settings action on the right. The constructor
 * creates the model and table and makes the table show the model's messages. It then lays out the
 * toolbars and scroll pane and binds Enter and F4 on the table. Finally it hands the table to the
 * table-aware toolbar actions, and getPanel returns the finished panel.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.talnolio.javarebel.idea.plugin.actions.GenerateRebelAction;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.toolwindow.actions.ModuleFromJBTable;
import com.talnolio.javarebel.idea.plugin.toolwindow.actions.ToolWindowSynchronize;
import com.talnolio.javarebel.idea.plugin.toolwindow.tree.ToolwindowContext;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class JRebelModuleWindow implements ToolwindowContext {
  
  private final JPanel mainPanel;
  /**
   * Assigned in createToolbarPanel and read by setContext, so it is null until the toolbar has
   * been built.
   */
  private DefaultActionGroup group ;
  private ModuleTable table;
  
  public static final  String DISPLAY_NAME = "Panel";
  
  public JRebelModuleWindow(Project project, final ToolWindow toolWindow) {
    JPanel tablePanel = new JBPanel(new BorderLayout());

    ModuleTableModel model = new ModuleTableModel(project);
    table = new ModuleTable(model);
    table.setName("rebel.module.table");

    // The table is the model's message sink, so model messages land in the label shown in the
    // table's first column header.
    model.setMessageShower(table);
    
    tablePanel.add(createToolbarPanel(),BorderLayout.NORTH);
    
    JBScrollPane pane = new JBScrollPane(table);
    // No horizontal scrollbar, so the table is fitted to the tool window width; a vertical bar
    // appears only once rows overflow.
    pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    tablePanel.add(pane,BorderLayout.CENTER);
    
    bindEnterKeyToTable(table);
    bindF4KeyToTable(table);

    // Must follow createToolbarPanel and the assignment of table: setContext walks group, which is
    // null before the toolbar exists, and passes table to the actions.
    setContext();
    
    mainPanel = tablePanel;
  }
  
  private JPanel createToolbarPanel() {
    JPanel panel = new JPanel( new GridBagLayout());
    
    group = new DefaultActionGroup();
    JComponent toolbar = ActionManager.getInstance().createActionToolbar("unknown", group, true).getComponent();

    AnActionButton synchronizeButton = createSynchronizeButton();
    group.add(synchronizeButton);
    
    // The left toolbar takes all spare width (weightx 1.0) and hugs the west edge. That pushes the
    // right toolbar, with weightx 0, against the east edge.
    panel.add(toolbar,new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0));
    
    DefaultActionGroup rightGroup  = new DefaultActionGroup();
    JComponent  rToolbar = ActionManager.getInstance().createActionToolbar("unknown", rightGroup, true).getComponent();
  
    rightGroup.add(ActionManager.getInstance().getAction("ToolWindowOpenSettings"));
    
    // The no-wrap layout is set only when the component is the platform's ActionToolbarImpl;
    // otherwise the toolbar keeps its default policy.
    if (rToolbar instanceof ActionToolbarImpl){
      ActionToolbarImpl rToolbarImpl = (ActionToolbarImpl) rToolbar;
      rToolbarImpl.setLayoutPolicy(ActionToolbar.NOWRAP_LAYOUT_POLICY);
    
    }
    panel.add(rToolbar,new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0));
    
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
  
  @Override
  public  void setContext() {
    // Only children that are both ModuleFromJBTable and AnActionButton get the table as their
    // context component; other actions in group are left as they are.
    for (AnAction action : group.getChildren(null)) {
      if (action instanceof ModuleFromJBTable && action instanceof AnActionButton ) {
        ((AnActionButton)action).setContextComponent(table);
      }
    }
  }
  
  public JPanel getPanel() {
    return mainPanel;
  }
  
  /**
   * Enter opens the JRebel facet of the selected module and does nothing with no row selected. The
   * shortcut is registered on the table, so it fires only while the table holds focus.
   */
  private void bindEnterKeyToTable(final ModuleTable table) {
    new AnAction() {
      @Override
      public void actionPerformed(AnActionEvent anActionEvent) {
        if (table.getSelectedModule() == null) {
          return;
        }
        JRebelFacetAction.createAndOpenFacet(table.getSelectedModule());
      }
    }.registerCustomShortcutSet(CommonShortcuts.ENTER, table);
  }
  
  /**
   * F4 calls GenerateRebelAction.generateIfChanged for the selected module, passing true; with no
   * selection it returns at once.
   */
  private void bindF4KeyToTable(final ModuleTable table) {
    new AnAction() {
      @Override
      public void actionPerformed(AnActionEvent anActionEvent) {
        if (table.getSelectedModule() == null) {
          return;
        }
        GenerateRebelAction.generateIfChanged(table.getSelectedModule(), true);
      }
    }.registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0)), table);
  }
  
}
