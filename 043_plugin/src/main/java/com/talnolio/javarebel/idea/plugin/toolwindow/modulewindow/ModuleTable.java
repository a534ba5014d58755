/*
 * Table of modules that also shows a short-lived status message in its first column header. One
 * mouse adapter, attached to the table and to its header, gives cursor and tooltip feedback. It
 * also handles clicks on a module cell's edit button, opening the facet or first a dialog when
 * remote support is on but no server applies. Row height and the two checkbox columns are sized
 * from the font's line height, and selection is forced back to column 0. showMessage sets the
 * header label and schedules its clearing on a daemon timer, and only the latest scheduled task
 * may clear it.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.actions.RemoteServersAction;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetTab;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.settings.dialog.MultiButtonDialog;
import com.talnolio.javarebel.idea.plugin.settings.dialog.MultiButtonDialog.ButtonAction;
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
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class ModuleTable extends JTable implements MessageShower {

  /**
   * Lives inside the column 0 header renderer, so showing a change needs a header repaint.
   */
  private final JLabel infoLabel;

  /**
   * Latest scheduled clearing task; a task that fires clears the label only if it is still the one
   * stored here.
   */
  private final AtomicReference<TimerTask> activeTask = new AtomicReference<TimerTask>();
  /**
   * Daemon timer thread, so pending clears never keep the JVM alive.
   */
  private final Timer timer = new Timer("JRebelNavTopPanelMsgTimer", true);

  public ModuleTable(ModuleTableModel model) {
    super(model);
    // Cursor at construction time, restored whenever the mouse enters the table.
    final Cursor defaultCursor = this.getCursor();

    final MouseAdapter mouseAdapter = new MouseAdapter() {

      private TableCellRenderer getRendererAtPoint(final Point point) {
        int row = rowAtPoint(point);
        int col = columnAtPoint(point);
        // rowAtPoint and columnAtPoint return -1 outside any cell, for example below the last row,
        // and null then means no renderer.
        if (row >= 0 && col >= 0) {
          return getCellRenderer(row, col);
        }
        return null;
      }

      private Rectangle getCellArea(final Point point) {
        int row = rowAtPoint(point);
        int col = columnAtPoint(point);
        return getCellRect(row, col, false);
      }

      @Override
      public void mouseEntered(final MouseEvent e) {
        setCursor(defaultCursor);
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        // The same adapter is also registered on the header, so the event source tells header
        // moves from cell moves.
        if (e.getSource() instanceof JTableHeader) {
          int column = getTableHeader().columnAtPoint(e.getPoint());
          if (column >= 0) {
            TableCellRenderer cellRenderer = getColumnModel().getColumn(column).getHeaderRenderer();
            // The header tooltip copies the tooltip of the column's header renderer, treated as a
            // JComponent; a column with no header renderer clears it.
            getTableHeader().setToolTipText(cellRenderer == null ? null : ((JComponent) cellRenderer).getToolTipText());
          } else {
            getTableHeader().setToolTipText(null);
          }
        } else {
          TableCellRenderer renderer = getRendererAtPoint(e.getPoint());
          if (renderer instanceof ModuleRenderer) {
            ModuleRenderer moduleRenderer = (ModuleRenderer) renderer;
            // Only the edit button area of a module cell gets the hand cursor and the Edit
            // tooltip; the rest of that cell gets the default cursor.
            if (moduleRenderer.isPointAtEditButton(getCellArea(e.getPoint()), e.getPoint())) {
              setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
              setToolTipText("Edit");
            } else {
              setCursor(Cursor.getDefaultCursor());
              setToolTipText(null);
            }
          } else {
            setToolTipText(null);
          }
        }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
          TableCellRenderer renderer = getRendererAtPoint(e.getPoint());
          if (renderer instanceof ModuleRenderer) {
            ModuleRenderer moduleRenderer = (ModuleRenderer) renderer;
            if (moduleRenderer.isPointAtEditButton(getCellArea(e.getPoint()), e.getPoint())) {
              // Acts on the selected module, not on the row under the click.
              Module module = getSelectedModule();
              IdeModule ideModule = new IntellijIdeModule(module);
              // Short-circuit: the server check and its dialog run only with remote server support
              // on. With support off, or with a server that applies to the module, the facet opens
              // at once; when a dialog is shown, its buttons decide what opens.
              if (!ideModule.isRemoteServerSupportEnabled() || !dialogIsShownFor(module)) {
                JRebelFacetAction.createAndOpenFacet(module);
              }
            }
          }
        }
      }

      // Returns true when a dialog was shown instead. With no servers at all it shows the
      // no-servers dialog. With servers but none for this module it shows the no-active-servers
      // dialog, and otherwise it returns false.
      private boolean dialogIsShownFor(@NotNull final Module module) {
        IdeModule ideModule = new IntellijIdeModule(module);
        if (RemoteServerConfigurations.getInstance().getInstanceServers().isEmpty()) {
          showNoRemoteServersDialog(module);
          return true;
        } else if (RemoteServerConfigurations.getInstance().getRemoteServersForModule(ideModule).isEmpty()) {
          showNoActiveRemoteServersDialog(module);
          return true;
        }
        return false;
      }

      private void showNoRemoteServersDialog(final Module module) {
        Runnable openFacetNormally = getOpenFacetNormallyRunnable(module);
        Runnable openRemoteServersList = getOpenRemoteServersListRunnable();

        String title = "JRebel remote server missing";
        String message =
            "<html>"
                + "Press <b>Add server</b> to define a new server for the whole workspace (recommended)."
                + "</html>";
        ButtonAction button1 = new ButtonAction("Cancel", openFacetNormally);
        ButtonAction button2 = new ButtonAction("Add server", openRemoteServersList);
        // Cancel and the dialog's cancel action both open the facet as usual, so backing out still
        // reaches the facet; the third button slot is null here.
        showDialog(title, message, module, button1, button2, null, openFacetNormally);
      }

      private void showNoActiveRemoteServersDialog(final Module module) {
        Runnable openFacetNormally = getOpenFacetNormallyRunnable(module);
        Runnable openRemoteServersList = getOpenRemoteServersListRunnable();
        Runnable openWithExplicitServerSelection = new Runnable() {

          public void run() {
            // The flag is set before the facet opens, so the facet tab can select the explicit
            // server option on this opening.
            JRebelFacetTab.selectExplicitOptionOnNextOpen(module);
            JRebelFacetAction.createAndOpenFacet(module);
          }
        };

        String title = "JRebel remote server missing";
        String message =
            "<html>"
                + "Press <b>Enable for workspace</b> to enable remote servers for the whole workspace.<br><br>"
                + "Press <b>Select for module</b> to select remote servers for this module specifically.<br>&nbsp;"
                + "</html>";
        ButtonAction button1 = new ButtonAction("Cancel", openFacetNormally);
        ButtonAction button2 = new ButtonAction("Enable for workspace", openRemoteServersList);
        ButtonAction button3 = new ButtonAction("Select for module", openWithExplicitServerSelection);
        showDialog(title, message, module, button1, button2, button3, openFacetNormally);
      }

      private Runnable getOpenFacetNormallyRunnable(final Module module) {
        return new Runnable() {

          public void run() {
            JRebelFacetAction.createAndOpenFacet(module);
          }
        };
      }

      private Runnable getOpenRemoteServersListRunnable() {
        return new Runnable() {

          public void run() {
            RemoteServersAction.open();
          }
        };
      }

      private void showDialog(String title, String message, final Module module, ButtonAction button1, ButtonAction button2, ButtonAction button3, Runnable cancelAction) {
        Icon warningIcon = Messages.getWarningIcon();
        Image titleImage = RebelImage.CLOUD_16X16.getImage();
        MultiButtonDialog dialog = new MultiButtonDialog(title, message, warningIcon, titleImage, button1, button2, button3, cancelAction);
        // The dialog is parented to the frame of the module's project.
        dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
      }
    };
    addMouseListener(mouseAdapter);
    addMouseMotionListener(mouseAdapter);
    getTableHeader().addMouseMotionListener(mouseAdapter);


    // Despite the name this is the font's line height in pixels, the unit for row, header and
    // checkbox column sizes.
    int fontSize = getFontMetrics(getFont()).getHeight();

    // Checkbox columns are at least two line heights wide, or an AWT Checkbox's preferred width if
    // that is larger. For example, line height 16 and checkbox width 20 give max(32, 20) = 32.
    int checkBoxWidth = Math.max(fontSize * 2, (int) Math.round(new Checkbox().getPreferredSize().getWidth()));

    getColumnModel().setColumnSelectionAllowed(false);

    getTableHeader().setReorderingAllowed(false);
    getTableHeader().setResizingAllowed(false);
    setRowSelectionAllowed(true);

    // Columns 1 and 2 get equal preferred and maximum widths so they stay narrow; the model must
    // have at least three columns.
    getColumnModel().getColumn(1).setPreferredWidth(checkBoxWidth);
    getColumnModel().getColumn(1).setMaxWidth(checkBoxWidth);
    getColumnModel().getColumn(2).setPreferredWidth(checkBoxWidth);
    getColumnModel().getColumn(2).setMaxWidth(checkBoxWidth);

    getTableHeader().setPreferredSize(new Dimension(100, 2 * fontSize));
    getTableHeader().setCursor(Cursor.getDefaultCursor());

    setRowHeight(fontSize * 2);

    // Cells in columns whose class is Module use ModuleRenderer, which the mouse handlers detect
    // with instanceof to locate the edit button.
    setDefaultRenderer(Module.class, new ModuleRenderer());
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);


    setShowGrid(true);
    setGridColor(UIUtil.getTableGridColor());


    setRowSelectionAllowed(true);



    // Three spaces instead of empty text keep the label at text height, so the header keeps its
    // layout while no message is shown.
    infoLabel = new JLabel("   ", SwingConstants.LEFT);
    infoLabel.setOpaque(false);
    infoLabel.setForeground(new JBColor(0x4492DB, 0x95C23D));
    infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
    infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));


    JPanel message = new JPanel(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    // The huge weightx gives the label all spare width of the header cell, anchored top-left.
    gbc.weightx = 10000;
    gbc.weighty = 1;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    message.add(infoLabel, gbc);

    infoLabel.setText("   ");

    getColumnModel().getColumn(0).setHeaderRenderer(new TableHeaderRenderer(message));
    getColumnModel().getColumn(1).setHeaderRenderer(
        new TableHeaderRenderer(
            RebelImage.ROCKET_16X16.getIcon(), "Enable or disable JRebel. Generates rebel.xml."));
    getColumnModel().getColumn(2).setHeaderRenderer(
        new TableHeaderRenderer(
            RebelImage.CLOUD_16X16.getIcon(), "Enable or disable remote server support. Generates or removes rebel-remote.xml."));

    // changeSelection fires this listener again, but the column is then 0 so it returns; a column
    // of -1 means nothing is selected.
    getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        int column = getSelectedColumn();
        // Keep the selection in column 0 whenever another column gets selected
        if (column < 0) return;
        if (column == 0) return;

        changeSelection(getSelectedRow(), 0, false, false);
      }
    });
  }

  @Override
  public void showMessage(final String text, final int millisecondsDelay) {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        if (text == null) {
          infoLabel.setText("   ");
        } else {
          infoLabel.setText(text);
        }

        getTableHeader().resizeAndRepaint();

        // Null text only resets the label and schedules nothing. Each message replaces activeTask,
        // so an older task finds a newer one stored and leaves the label alone. Show A for 3000
        // ms, then B for 3000 ms at 1000 ms: A's task at 3000 ms does nothing and B's clears at
        // 4000 ms. Timer.schedule rejects a negative delay with IllegalArgumentException.
        if (text != null) {
          TimerTask timerTask = new TimerTask() {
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

  @Override
  public void repaintModuleInfo(final Module module) {
      repaint();
  }

  public Module getSelectedModule() {
    return getObjectAt(getSelectedRow());
  }
  
  private Module getObjectAt(int row) {
    // getSelectedRow gives a view index; convertRowIndexToModel maps it to the model row, which
    // keeps the lookup right if the view sorts or filters rows.
    return ((ModuleTableModel) getModel()).getObjectAt(convertRowIndexToModel(row));
  }
}
