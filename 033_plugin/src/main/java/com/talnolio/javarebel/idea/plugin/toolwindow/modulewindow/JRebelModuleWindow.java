/*
 * Builds the Swing panel for the module tool window, with a two-part toolbar on top and a
 * scrolling module table in the center. The table and its ModuleTableModel are wired together so
 * that edits can report messages back through the table. The left toolbar holds three actions
 * looked up by ID from ActionManager, and the right toolbar holds only the settings action, set
 * not to wrap. setContext then points the table-aware actions at the table, so it must run after
 * createToolbarPanel has filled the group. Enter and F4 on the table act on the selected module,
 * while open only brings the project's registered "JRebel" tool window to the front.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.components.JBScrollPane;
import com.talnolio.javarebel.idea.plugin.actions.GenerateRebelAction;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.toolwindow.actions.ModuleFromJBTable;
import com.talnolio.javarebel.idea.plugin.toolwindow.tree.ToolwindowContext;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import org.jetbrains.annotations.NotNull;

/** Our main module display window panel. */
public class JRebelModuleWindow implements ToolwindowContext {

  private final static Log log = Log.getInstance(JRebelModuleWindow.class.getSimpleName());

  public JPanel panel = new JPanel();
  private DefaultActionGroup group;
  private ModuleTable table;

  public JRebelModuleWindow(Project project) {
    ModuleTableModel model = new ModuleTableModel(project);
    table = new ModuleTable(model);
    // The model shows messages and repaints module info through the table, so it is wired here,
    // before any edit can reach setValueAt.
    model.setMessageShower(table);
    panel.setLayout(new BorderLayout());
    JPanel toolbarPanel = createToolbarPanel();
    panel.add(toolbarPanel, BorderLayout.NORTH);
    JBScrollPane tablePanel = new JBScrollPane(table);
    tablePanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    tablePanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    panel.add(tablePanel, BorderLayout.CENTER);
    bindEnterKeyToTable(table);
    bindF4KeyToTable(table);

    // Must follow createToolbarPanel, which creates group; called earlier, the loop in setContext
    // would dereference a null group.
    setContext();
  }

  /**
   * Does not build a JRebelModuleWindow; it only activates the tool window registered as "JRebel",
   * and a missing manager or window is just logged.
   */
  public static void open(@NotNull Project project) {

    ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
    if (toolWindowManager == null) {
      log.error("Could not get ToolWindowManager");
      return;
    }

    ToolWindow toolWindow = toolWindowManager.getToolWindow("JRebel");

    if (null == toolWindow) {
      log.error("Cannot locate JRebel ToolWindow");
      return;
    }
    // A null runnable means nothing runs after activation; true asks the window to focus its
    // contents.
    toolWindow.activate(null, true);
  }

  /**
   * A one-row GridBag in which column 0 has weight 1.0, so it takes the spare width and holds the
   * main toolbar at the left, and column 1 has weight 0, so the settings toolbar keeps its natural
   * size at the right.
   */
  private JPanel createToolbarPanel() {
    JPanel panel1 = new JPanel(new GridBagLayout());

    // Kept in a field so setContext can walk the same actions later.
    group = new DefaultActionGroup();
    ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("unknown", group, true);
    JComponent component = toolbar.getComponent();
    // Actions are fetched by registered ID, and the order of add sets their order from left to
    // right.
    AnAction genrebel = ActionManager.getInstance().getAction("ToolWindowOpenFacet");
    group.add(genrebel);
    AnAction makefacet = ActionManager.getInstance().getAction("ToolWindowOpenRebelXml");
    group.add(makefacet);
    AnAction sync = ActionManager.getInstance().getAction("ToolWindowSynchronize");
    group.add(sync);
    panel1.add(component, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    DefaultActionGroup group1 = new DefaultActionGroup();
    ActionToolbar toolbar1 = ActionManager.getInstance().createActionToolbar("unknown", group1, true);
    JComponent component1 = toolbar1.getComponent();
    AnAction gear = ActionManager.getInstance().getAction("ToolWindowOpenSettings");
    group1.add(gear);
    // The no-wrap policy exists only on the implementation class, so the cast is guarded and any
    // other toolbar type keeps its default layout.
    if (component1 instanceof ActionToolbarImpl) {
      ActionToolbarImpl toolbar2impl = (ActionToolbarImpl) component1;
      toolbar2impl.setLayoutPolicy(ActionToolbarImpl.NOWRAP_LAYOUT_POLICY);
    }
    panel1.add(component1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    return panel1;
  }

  /** Set context before showing the toolbar. */
  public void setContext() {
    // Only actions that are both ModuleFromJBTable and AnActionButton get the table as context
    // component; every other action in the group is left as it is.
    for (AnAction action : group.getChildren(null)) {
      if (action instanceof ModuleFromJBTable) {
        if (action instanceof AnActionButton) {
          ((AnActionButton) action).setContextComponent(table);
        }
      }
    }
  }

  public JPanel getPanel() {
    return panel;
  }

  /**
   * The shortcut is registered on the table component, so Enter triggers this action only through
   * that component; with no selected module it does nothing, otherwise JRebelFacetAction creates
   * and opens the facet.
   */
  public void bindEnterKeyToTable(final ModuleTable table) {
    AnAction anAction = new AnAction() {

      @Override
      public void actionPerformed(AnActionEvent anActionEvent) {
        if (table.getSelectedModule() == null) return;
        JRebelFacetAction.createAndOpenFacet(table.getSelectedModule());
      }
    };
    anAction.registerCustomShortcutSet(CommonShortcuts.ENTER, table);
  }

  /**
   * Same pattern as the Enter binding: plain F4, with no modifiers, runs
   * GenerateRebelAction.generateIfChanged for the selected module.
   */
  public void bindF4KeyToTable(final ModuleTable table) {
    AnAction anAction = new AnAction() {

      @Override
      public void actionPerformed(AnActionEvent anActionEvent) {
        if (table.getSelectedModule() == null) return;
        GenerateRebelAction.generateIfChanged(table.getSelectedModule());
      }
    };
    anAction.registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0)), table);
  }



}
