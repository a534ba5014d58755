/*
 * A Swing table lists modules. Columns 1 and 2 are narrow checkbox-width columns, and column 0's
 * header carries a label for short messages. One mouse adapter serves both the table and its
 * header: it updates the cursor and tooltips as the pointer moves. A left click on a
 * ModuleRenderer's edit button opens the selected module's facet, but first shows a remote-server
 * dialog when remote support is on and no servers exist or none apply to the module. showMessage
 * writes into the header label and schedules a timer task to clear it, and activeTask ensures only
 * the newest task may do so.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.mock.MockModule;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.JBColor;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.actions.RemoteServersAction;
import com.talnolio.javarebel.idea.plugin.facet.tabs.RemoteServersTab;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.settings.dialog.MultiButtonDialog;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers.ModuleRenderer;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers.TableHeaderRenderer;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.awt.Checkbox;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class ModuleTable extends JBTable implements MessageShower {

  /**
   * Header label for showMessage text; when cleared it is set to three spaces rather than to empty
   * text.
   */
  private final JLabel infoLabel;
  /**
   * The most recently scheduled clearing task; each task compares itself with this before
   * clearing, so an older task cannot wipe a newer message.
   */
  private final AtomicReference<TimerTask> activeTask = new AtomicReference<TimerTask>();
  /**
   * One daemon timer serves all messages, so pending clears do not keep the JVM alive.
   */
  private final Timer timer = new Timer("rebel-NavTopPanelMsgTimer", /*isDaemon*/ true);

  ModuleTable(ModuleTableModel model) {
    super(model);

    // Captured before any cursor change so mouseEntered can restore the table's original cursor.
    final Cursor defaultCursor = getCursor();

    MouseAdapter mouseAdapter = new MouseAdapter() {

      // rowAtPoint and columnAtPoint return -1 outside the cells, so this yields null there.
      private TableCellRenderer getRendererAtPoint(Point p) {
        int row = rowAtPoint(p);
        int col = columnAtPoint(p);
        if (row < 0 || col < 0) {
          return null;
        }
        return getCellRenderer(row, col);
      }


      // No bounds check; it is only reached after getRendererAtPoint found a ModuleRenderer, so
      // row and column are valid.
      private Rectangle getCellArea(Point p) {
        int row = rowAtPoint(p);
        int col = columnAtPoint(p);
        return getCellRect(row, col, false);
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        setCursor(defaultCursor);
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        // The same adapter is registered on the header, so the event source tells header movement
        // from cell movement; the header tooltip is copied from the column's header renderer, read
        // as a JComponent.
        if (e.getSource() instanceof JTableHeader) {
          int col = getTableHeader().columnAtPoint(e.getPoint());
          if (col >= 0) {
            TableColumn tableColumn = getColumnModel().getColumn(col);
            TableCellRenderer renderer = tableColumn.getHeaderRenderer();
            if (renderer == null) {
              getTableHeader().setToolTipText(null);
            } else {
              getTableHeader().setToolTipText(((JComponent) renderer).getToolTipText());
            }
          } else {
            getTableHeader().setToolTipText(null);
          }
        } else {
          TableCellRenderer renderer;
          if ((renderer = getRendererAtPoint(e.getPoint())) instanceof ModuleRenderer) {
            ModuleRenderer mr = (ModuleRenderer) renderer;
            if (mr.isPointAtEditButton(getCellArea(e.getPoint()), e.getPoint())) {
              setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
              setToolTipText("Edit");
            } else {
              setCursor(Cursor.getDefaultCursor());
              setToolTipText(null);
            }
          } else {
            // Cells not drawn by ModuleRenderer take their tooltip from the model; row or column
            // may be -1 here and is passed through unchanged.
            Point p = e.getPoint();
            int row = rowAtPoint(p);
            int column = columnAtPoint(p);
            TableModel tableModel = getModel();
            if (tableModel instanceof ModuleTableModel) {
              ModuleTableModel model = (ModuleTableModel) tableModel;
              setToolTipText(model.getTooltip(row, column));
            } else {
              setToolTipText(null);
            }
          }
        }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        // The module comes from the current selection, not from the clicked row, which relies on
        // the table having already selected the row on mouse press.
        if (SwingUtilities.isLeftMouseButton(e)) {
          TableCellRenderer renderer;
          if ((renderer = getRendererAtPoint(e.getPoint())) instanceof ModuleRenderer) {
            ModuleRenderer mr = (ModuleRenderer) renderer;
            if (mr.isPointAtEditButton(getCellArea(e.getPoint()), e.getPoint())) {
              Module module = getSelectedModule();
              if (module != null) {
                IdeModule ideModule = new IntellijIdeModule(module);
                // Short-circuit: with remote support off the facet opens at once; otherwise it
                // opens here only when dialogIsShownFor showed nothing, because a shown dialog's
                // buttons decide what happens next.
                if (!ideModule.isRemoteServerSupportEnabled() || !dialogIsShownFor(module)) {
                  JRebelFacetAction.createAndOpenFacet(module);
                }
              }
            }
          }
        }
      }

      // Returns true when it showed a dialog. It checks two cases in order: first whether any
      // servers exist at all, then whether any are active for this module.
      private boolean dialogIsShownFor(@NotNull Module module) {
        IdeModule ideModule = new IntellijIdeModule(module);
        if(RemoteServerConfigurations.getInstance().getInstanceServers().isEmpty()) {
          showNoRemoteServersDialog(module);
          return true;
        } else if(RemoteServerConfigurations.getInstance().getRemoteServersForModule(ideModule).isEmpty()) {
          showNoActiveRemoteServersDialog(module);
          return true;
        }

        return false;
      }

      // Both Cancel and closing the dialog fall back to opening the facet normally; Add server
      // opens the remote-servers list instead.
      private void showNoRemoteServersDialog(Module module) {
        Runnable openFacetNormally = getOpenFacetNormallyRunnable(module);
        Runnable openRemoteServersList = getOpenRemoteServersListRunnable();

        String title = "JRebel remote server missing";
        String message = "<html>Press <b>Add server</b> to define a new server for the whole workspace (recommended).</html>";

        MultiButtonDialog.ButtonAction button1 = new MultiButtonDialog.ButtonAction("Cancel", openFacetNormally);
        MultiButtonDialog.ButtonAction button2 = new MultiButtonDialog.ButtonAction("Add server", openRemoteServersList);
        showDialog(title, message, module, button1, button2, null, openFacetNormally);
      }

      private void showNoActiveRemoteServersDialog(Module module) {
        Runnable openFacetNormally = getOpenFacetNormallyRunnable(module);
        Runnable openRemoteServersList = getOpenRemoteServersListRunnable();
        
        // The flag is set before the facet opens, so the remote servers tab sees it on that
        // opening.
        Runnable openWithExplicitServerSelection = () -> {
          RemoteServersTab.selectExplicitOptionOnNextOpen(module);
          JRebelFacetAction.createAndOpenFacet(module);
        };

        String title = "JRebel remote server missing";
        String message = "<html>Press <b>Enable for workspace</b> to enable remote servers for the whole workspace.<br>" +
                "<br>" +
                "Press <b>Select for module</b> to select remote servers for this module specifically.<br>&nbsp;</html>";

        MultiButtonDialog.ButtonAction button1 = new MultiButtonDialog.ButtonAction("Cancel", openFacetNormally);
        MultiButtonDialog.ButtonAction button2 = new MultiButtonDialog.ButtonAction("Enable for workspace", openRemoteServersList);
        MultiButtonDialog.ButtonAction button3 = new MultiButtonDialog.ButtonAction("Select for module", openWithExplicitServerSelection);
        showDialog(title, message, module, button1, button2, button3, openFacetNormally);
      }

      private Runnable getOpenFacetNormallyRunnable(Module module) {
        return () -> JRebelFacetAction.createAndOpenFacet(module);
      }

      private Runnable getOpenRemoteServersListRunnable() {
        return RemoteServersAction::open;
      }

      // button3 may be null, which gives a two-button dialog; onClose runs when the dialog is
      // dismissed, and the project's frame is the parent.
      private void showDialog(String title, String message, Module module, MultiButtonDialog.ButtonAction button1,
                              MultiButtonDialog.ButtonAction button2, MultiButtonDialog.ButtonAction button3, Runnable onClose) {
        Icon icon = Messages.getWarningIcon();
        Image iconImage = RebelImage.CLOUD_16X16.getImage();
        MultiButtonDialog dialog = new MultiButtonDialog(title, message, icon, iconImage, button1, button2, button3, onClose);
        dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
      }

    };
    addMouseListener(mouseAdapter);
    addMouseMotionListener(mouseAdapter);
    getTableHeader().addMouseMotionListener(mouseAdapter);

    // Despite the name, this is the font's line height, and it sizes rows, the header and the
    // checkbox columns; for example, a height of 16 gives 32-pixel rows.
    int fontSize = getFontMetrics(getFont()).getHeight();
    // Width is the larger of twice the line height and an AWT checkbox's preferred width; for
    // example, height 16 and a 20-pixel checkbox give 32.
    int checkBoxWidth = Math.max(fontSize * 2, (int) Math.round(new Checkbox().getPreferredSize().getWidth()));

    getColumnModel().setColumnSelectionAllowed(false);
    getTableHeader().setReorderingAllowed(false);
    getTableHeader().setResizingAllowed(false);
    setRowSelectionAllowed(true);



    // The model must have at least three columns, or getColumn throws; the max width keeps these
    // columns narrow when the table widens.
    getColumnModel().getColumn(1).setPreferredWidth(checkBoxWidth);
    getColumnModel().getColumn(1).setMaxWidth(checkBoxWidth);
    getColumnModel().getColumn(2).setPreferredWidth(checkBoxWidth);
    getColumnModel().getColumn(2).setMaxWidth(checkBoxWidth);


    // Header height matches the row height.
    getTableHeader().setPreferredSize(new Dimension(100, fontSize * 2));
    getTableHeader().setCursor(Cursor.getDefaultCursor());

    setRowHeight(fontSize * 2);

    // Used for every cell whose column class is Module.
    setDefaultRenderer(Module.class, new ModuleRenderer());

    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setShowGrid(true);
    setGridColor(UIUtil.getTableGridColor());
    setRowSelectionAllowed(true);

    infoLabel = new JLabel("   ", SwingConstants.LEFT);
    infoLabel.setOpaque(false);
    // The first colour is used in light themes and the second in dark ones.
    infoLabel.setForeground(new JBColor(0x4492DB, 0x95C23D));
    infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
    infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

    JPanel messagePanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0; gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    // The large horizontal weight gives the label all extra width in the header cell.
    gbc.weightx = 10000;
    gbc.weighty = 1;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    messagePanel.add(infoLabel, gbc);
    infoLabel.setText("   ");

    // Column 0's header shows the message panel; the icon headers carry the tooltips that
    // mouseMoved copies.
    getColumnModel().getColumn(0).setHeaderRenderer(new TableHeaderRenderer(messagePanel));
    getColumnModel().getColumn(1).setHeaderRenderer(new TableHeaderRenderer(RebelImage.ROCKET_16X16.getIcon(), "Enable or disable JRebel. Generates rebel.xml."));
    getColumnModel().getColumn(2).setHeaderRenderer(new TableHeaderRenderer(RebelImage.CLOUD_16X16.getIcon(), "Enable or disable remote server support. Generates or removes rebel-remote.xml."));

    // After any row selection change, a selection outside column 0 is moved back to column 0 of
    // the same row; the col != 0 test ends the resulting recursive notification.
    getSelectionModel().addListSelectionListener(e -> {
      int col = getSelectedColumn();
      if (col >= 0 && col != 0) {
        changeSelection(getSelectedRow(),0,false,false);
      }
    });

  }

  /**
   * Null text clears the label and schedules nothing. The header is resized because the label's
   * width may change. The clearing task calls showMessage(null, 0) again, which passes through
   * safeSwingOperation like any other call. Example: message A at 0 ms with a 3000 ms delay, then
   * B at 1000 ms with 3000 ms: activeTask now holds B's task, so A's task does nothing at 3000 ms,
   * and B's task clears the label at 4000 ms.
   */
  public void showMessage(final String text, final long millisecondsDelay) {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        if (text == null) {
          infoLabel.setText("   ");
        } else {
          infoLabel.setText(text);
        }
        getTableHeader().resizeAndRepaint();

        if(text != null) {
          final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
              if (activeTask.get() == this) {
                showMessage(null, 0);
              }
            }
          };
          activeTask.set(timerTask);
          timer.schedule(timerTask, millisecondsDelay);
        }
      }
    });
  }

  /**
   * Repaints the whole table rather than one row.
   */
  public void repaintModuleInfo(Module module) {
    repaint();
  }

  /**
   * MockModule rows are placeholders, so they are reported as no selection.
   */
  @Nullable
  public Module getSelectedModule() {
    Module selectedModule = getObjectAt(getSelectedRow());
    if(selectedModule instanceof MockModule) return null;
    return selectedModule;
  }

  /**
   * Converts the view row to a model row, so sorting or filtering the view does not change which
   * module is returned.
   */
  private Module getObjectAt(int row) {
    return ((ModuleTableModel)getModel()).getObjectAt(convertRowIndexToModel(row));
  }
}
