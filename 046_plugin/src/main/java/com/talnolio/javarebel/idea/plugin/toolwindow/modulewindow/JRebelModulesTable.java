/*
 * Swing table that lists modules with two checkbox columns, shows transient messages in its first
 * header cell, and offers an edit button inside cells. One mouse adapter, attached to both the
 * table and its header, changes cursor and tooltips on hover. A left click on an edit button opens
 * the module facet, first showing a dialog when remote support is on but no servers fit.
 * showMessage writes into a label drawn in the column-0 header, and a daemon timer clears it
 * later. The table repaints on shared remote configuration changes and is disposed with the plugin
 * service, which removes that listener and stops the timer.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.JBColor;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.facet.tabs.RemoteServersTab;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.settings.RemoteServersConfigurable;
import com.talnolio.javarebel.idea.plugin.settings.dialog.MultiButtonDialog;
import com.talnolio.javarebel.idea.plugin.toolwindow.ModuleEntry;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers.JRebelModulesTableCellRenderer;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers.JRebelModulesTableHeaderRenderer;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class JRebelModulesTable extends JBTable implements MessageShower, Disposable {

  private static final Log log = Log.getInstance(JRebelModulesTable.class);

  private final JLabel infoLabel;
  /**
   * Holds the newest clear task; an older task that fires after a newer message finds a mismatch
   * and leaves the label alone.
   */
  private final AtomicReference<TimerTask> activeTask = new AtomicReference<>();
  /**
   * Daemon thread, so pending clears do not keep the JVM running; clear tasks run on this thread
   * and call showMessage(null, 0).
   */
  private final Timer timer = new Timer("rebel-NavTopPanelMsgTimer", true);
  /**
   * Repaints on remote configuration changes; removed from the shared configurations in dispose.
   */
  private final Runnable repaintOnServersChange = () -> repaint();

  JRebelModulesTable(JRebelModulesTableModel model) {
    super(model);
    // Captured before any changes so mouseEntered can restore the table's original cursor.
    final Cursor defaultCursor = getCursor();
    MouseAdapter mouseAdapter = new MouseAdapter() {

      // Returns null when the point lies outside every cell, where row or column is -1.
      private TableCellRenderer getRendererAtPoint(Point point) {
        int row = rowAtPoint(point);
        int col = columnAtPoint(point);
        if (row >= 0 && col >= 0) { // can point to the header
          return getCellRenderer(row, col);
        }
        return null;
      }

      // Callers use this only after getRendererAtPoint found a cell, so row and column are valid
      // here.
      private Rectangle getCellArea(Point point) {
        int row = rowAtPoint(point);
        int col = columnAtPoint(point);
        return getCellRect(row, col, false);
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        // Clears a hand cursor left over from hovering an edit button before the pointer last left
        // the table.
        setCursor(defaultCursor);
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        // The same adapter listens on the header, so the event source picks the branch.
        if (e.getSource() instanceof JTableHeader) {
          int column = getTableHeader().columnAtPoint(e.getPoint());
          if (column >= 0) {
            TableCellRenderer cellRenderer = getColumnModel().getColumn(column).getHeaderRenderer();
            // The header tooltip is read from the column's header renderer component; a column
            // with no header renderer shows none.
            getTableHeader().setToolTipText(cellRenderer == null ? null : ((JComponent) cellRenderer).getToolTipText());
          } else {
            getTableHeader().setToolTipText(null);
          }
        } else {
          TableCellRenderer renderer = getRendererAtPoint(e.getPoint());
          if (renderer instanceof JRebelModulesTableCellRenderer) {
            JRebelModulesTableCellRenderer modulesRenderer = (JRebelModulesTableCellRenderer) renderer;
            // Only the edit button area of such a cell gets the hand cursor and Edit tooltip; the
            // rest of the cell resets both.
            if (modulesRenderer.isPointAtEditButton(
                getCellArea(e.getPoint()), e.getPoint())) {
              setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
              setToolTipText("Edit");
            } else {
              setCursor(Cursor.getDefaultCursor());
              setToolTipText(null);
            }
          } else {
            // maybe we are within a table body
            Point p = e.getPoint();
            int rowIndex = rowAtPoint(p);
            int columnIndex = columnAtPoint(p);
            TableModel model = getModel();
            // Other cells take their tooltip from the model by row and column; rowIndex -1 means
            // the pointer is below the last row.
            if (model instanceof JRebelModulesTableModel
                && rowIndex != -1) {
              setToolTipText(((JRebelModulesTableModel) model).getTooltip(rowIndex, columnIndex));
            } else {
              setToolTipText(null);
            }
          }
        }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
          TableCellRenderer renderer = getRendererAtPoint(e.getPoint());
          if (renderer instanceof JRebelModulesTableCellRenderer) {
            JRebelModulesTableCellRenderer modulesRenderer = (JRebelModulesTableCellRenderer) renderer;
            if (modulesRenderer.isPointAtEditButton(getCellArea(e.getPoint()), e.getPoint())) {
              // The module comes from the current selection, which is empty for a group row, so
              // nothing opens there.
              Optional<Module> entry = getSelectedModule();
              if (entry.isPresent()) {
                Module module = entry.get();
                IdeModule ideModule = new IntellijIdeModule(module);
                // With remote support off the facet opens at once and no server lookup happens;
                // with it on, it opens here only when dialogIsShownFor showed nothing.
                if (!ideModule.isRemoteServerSupportEnabled() || !dialogIsShownFor(module)) {
                  JRebelFacetAction.createAndOpenFacet(module);
                }
              }
            }
          }
        }
      }

      // Returns true when it showed a dialog, whose buttons then decide what opens. An empty
      // workspace server list is checked first, so that case gets the add-server dialog before any
      // per-module check.
      private boolean dialogIsShownFor(@NotNull Module module) {
        IdeModule ideModule = new IntellijIdeModule(module);
        if (IdeRemoting.getInstance().getConfigurations().getInstanceServers().isEmpty()) {
          showNoRemoteServersDialog(module);
          return true;
        }
        if (IdeRemoting.getInstance().getConfigurations().getRemoteServersForModule(ideModule).isEmpty()) {
          showNoActiveRemoteServersDialog(module);
          return true;
        }
        return false;
      }

      private void showNoRemoteServersDialog(Module module) {
        Runnable openFacetNormally = getOpenFacetNormallyRunnable(module);
        Runnable openRemoteServersList = getOpenRemoteServersListRunnable(module.getProject());

        String title = "JRebel remote server missing";
        String message = "<html>Press <b>Add server</b> to define a new server for the whole workspace (recommended).</html>";
        MultiButtonDialog.ButtonAction button1 = new MultiButtonDialog.ButtonAction("Cancel", openFacetNormally);
        MultiButtonDialog.ButtonAction button2 = new MultiButtonDialog.ButtonAction("Add server", openRemoteServersList);
        // Cancel and the dialog's own cancel action both open the facet normally, so dismissing
        // still leads to the module settings; no third button is given.
        showDialog(title, message, module, button1, button2, null, openFacetNormally);
      }

      private void showNoActiveRemoteServersDialog(Module module) {
        Runnable openFacetNormally = getOpenFacetNormallyRunnable(module);
        Runnable openRemoteServersList = getOpenRemoteServersListRunnable(module.getProject());
        Runnable openWithExplicitServerSelection = () -> {
          // Set before the facet opens so the request is in place when it does.
          RemoteServersTab.selectExplicitOptionOnNextOpen(module);
          JRebelFacetAction.createAndOpenFacet(module);
        };

        String title = "JRebel remote server missing";
        String message = "<html>"
            + "Press <b>Enable for workspace</b> to enable remote servers for the whole workspace.<br>"
            + "<br>"
            + "Press <b>Select for module</b> to select remote servers for this module specifically.<br>&nbsp;"
            + "</html>";
        MultiButtonDialog.ButtonAction button1 = new MultiButtonDialog.ButtonAction("Cancel", openFacetNormally);
        MultiButtonDialog.ButtonAction button2 = new MultiButtonDialog.ButtonAction("Enable for workspace", openRemoteServersList);
        MultiButtonDialog.ButtonAction button3 = new MultiButtonDialog.ButtonAction("Select for module", openWithExplicitServerSelection);
        showDialog(title, message, module, button1, button2, button3, openFacetNormally);
      }

      private Runnable getOpenFacetNormallyRunnable(Module module) {
        return () -> JRebelFacetAction.createAndOpenFacet(module);
      }

      private Runnable getOpenRemoteServersListRunnable(Project project) {
        return () -> ShowSettingsUtil.getInstance().showSettingsDialog(project, RemoteServersConfigurable.class);
      }

      private void showDialog(String title, String message, Module module, MultiButtonDialog.ButtonAction button1, MultiButtonDialog.ButtonAction button2, MultiButtonDialog.ButtonAction button3, Runnable cancelAction) {
        Icon warningIcon = Messages.getWarningIcon();
        Image titleImage = RebelImage.CLOUD_16X16.getImage();
        MultiButtonDialog dialog =
            new MultiButtonDialog(title, message, warningIcon, titleImage, button1, button2, button3, cancelAction);
        // The dialog is parented to the frame of the module's project.
        dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
      }
    };
    // Registered for clicks and motion on the table, and for motion on the header so header
    // tooltips follow the pointer.
    addMouseListener(mouseAdapter);
    addMouseMotionListener(mouseAdapter);
    getTableHeader().addMouseMotionListener(mouseAdapter);

    // One text line's height. With a 16-pixel line, rows and the header are 32 pixels tall and the
    // checkbox columns are at least 32 wide, or wider if an AWT checkbox prefers more.
    int fontSize = getFontMetrics(getFont()).getHeight();
    int checkBoxWidth = Math.max(fontSize * 2, (int) Math.round(new Checkbox().getPreferredSize().getWidth()));
    getColumnModel().setColumnSelectionAllowed(false);

    getTableHeader().setReorderingAllowed(false);
    getTableHeader().setResizingAllowed(false);
    setRowSelectionAllowed(true);

    // Columns 1 and 2 hold checkboxes; capping their width leaves the remaining width to column 0.
    getColumnModel().getColumn(1).setPreferredWidth(checkBoxWidth);
    getColumnModel().getColumn(1).setMaxWidth(checkBoxWidth);
    getColumnModel().getColumn(2).setPreferredWidth(checkBoxWidth);
    getColumnModel().getColumn(2).setMaxWidth(checkBoxWidth);
    getTableHeader().setPreferredSize(new Dimension(100, fontSize * 2));
    getTableHeader().setCursor(Cursor.getDefaultCursor());
    setRowHeight(fontSize * 2);
    // Cells of type ModuleEntry use the module renderer, whose edit-button hit test the mouse
    // adapter relies on.
    setDefaultRenderer(ModuleEntry.class, new JRebelModulesTableCellRenderer());
    setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

    // styling
    setShowGrid(true);
    Color c = UIUtil.getTableGridColor();
    // When no grid colour is available the table keeps its default and logs the fact.
    if (c != null) {
      setGridColor(c);
    } else {
      log.info("Table.gridColor missing");
    }
    setRowSelectionAllowed(true);

    // prepare header area replacement
    infoLabel = new JLabel("   ", JLabel.LEFT);
    infoLabel.setOpaque(false);
    infoLabel.setForeground(new JBColor(0x4492db, 0x95c23d));
    infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
    infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

    JPanel messagePanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    // The large horizontal weight gives the label all spare width in the header cell.
    gbc.weightx = 10000.0;
    gbc.weighty = 1.0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    messagePanel.add(infoLabel, gbc);
    infoLabel.setText("   ");

    // Column 0's header draws the message panel, so showMessage text appears there; columns 1 and
    // 2 get icon headers with tooltips that the hover code reads.
    getColumnModel().getColumn(0).setHeaderRenderer(new JRebelModulesTableHeaderRenderer(messagePanel));
    getColumnModel().getColumn(1).setHeaderRenderer(new JRebelModulesTableHeaderRenderer(RebelImage.ROCKET_16X16.getIcon(),
        "Enable or disable JRebel. Generates rebel.xml."));
    getColumnModel().getColumn(2).setHeaderRenderer(new JRebelModulesTableHeaderRenderer(RebelImage.CLOUD_16X16.getIcon(),
        "Enable or disable remote server support. Generates or removes rebel-remote.xml."));
    // Moves any selection in a checkbox column back to column 0 of the same row.
    getSelectionModel().addListSelectionListener(e -> {
      int column = getSelectedColumn();
      if (column >= 0 && column != 0) {
        changeSelection(getSelectedRow(), 0, false, false);
      }
    });
    // Removed again in dispose; removal only matches if this same Runnable instance is passed.
    IdeRemoting.getInstance().getConfigurations().addListener(repaintOnServersChange);
    // Ties the table's lifetime to the plugin application service, so dispose runs at the latest
    // when that service is disposed.
    Disposer.register((Disposable) ApplicationManager.getApplication().getService(JRebelIdeaPlugin.class), this);
  }

  @Override
  public void showMessage(String text, long millisecondsDelay) {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        // A null text restores the placeholder and schedules no clear.
        if (text == null) {
          infoLabel.setText("   ");
        } else {
          infoLabel.setText(text);
        }
        // Relays out the header as well as repainting it, since the header shows the new label
        // text.
        getTableHeader().resizeAndRepaint();
        if (text != null) {
          TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
              // Only the newest task clears. Example: message A with 3000 ms, then message B 1000
              // ms later with 3000 ms; A's task fires at 3000 ms, sees B's task active, and does
              // nothing, while B's clears at 4000 ms.
              if (activeTask.get() == this) {
                showMessage(null, 0);
              }
            }
          };
          activeTask.set(timerTask);
          // Timer.schedule throws for a negative delay, and also once dispose has cancelled the
          // timer.
          timer.schedule(timerTask, millisecondsDelay);
        }
      }
    });
  }

  @Override
  public void repaintModuleInfo(Module module) {
    // The changed module is ignored; the whole table repaints.
    repaint();
  }

  public @NotNull Optional<Module> getSelectedModule() {
    int selectedRow = getSelectedRow();
    if (selectedRow == -1) {
      return Optional.empty();
    }
    // selection model works with view
    // model can abstract this storage from the view
    JRebelModulesTableModel model = (JRebelModulesTableModel) getModel();
    selectedRow = convertRowIndexToModel(selectedRow);
    ModuleEntry entry = model.getObjectAt(selectedRow);
    // Group rows yield empty, so callers never reach getModule's exception for GROUP_OPS.
    if (entry != ModuleEntry.GROUP_OPS) {
      return Optional.of(entry.getModule());
    }
    return Optional.empty();
  }

  @Override
  public Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
    Component component = super.prepareRenderer(renderer, row, column);
    // Only checkbox renderers change. Column 2 is enabled only while the model reports remoting
    // available; other columns are set enabled again because a renderer component may be shared
    // and keep the disabled state from column 2.
    if (component instanceof JCheckBox) {
      if (column == 2) {
        JRebelModulesTableModel model = (JRebelModulesTableModel) super.getModel();
        component.setEnabled(model.isRemotingAvailable());
      } else {
        component.setEnabled(true);
      }
    }
    return component;
  }

  @Override
  public void dispose() {
    // Drops pending clear tasks and ends the timer thread, and lets the shared configurations drop
    // this table.
    timer.cancel();
    IdeRemoting.getInstance().getConfigurations().removeListener(repaintOnServersChange);
  }
}
