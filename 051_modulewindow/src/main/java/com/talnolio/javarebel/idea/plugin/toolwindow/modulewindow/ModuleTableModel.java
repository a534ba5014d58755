/*
 * A Swing table model that lists the project's modules accepted by RebelXmlUtils.isRebelXmlAllowed
 * and shows, per row, the module plus two checkbox columns: whether its JRebel descriptor exists
 * and whether remoting is enabled. The module list is rebuilt from the ModuleManager on every
 * access through getModules, so rows follow project changes without explicit registration. Ticking
 * or clearing a checkbox in setValueAt enables or disables JRebel or remoting for that module,
 * asking for confirmation where needed. After each handled edit it refreshes the descriptor cache,
 * fires a cell update and, if a MessageShower was set, shows a status message and repaints the
 * module info.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.actions.GenerateRebelAction;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.dialog.QuestionDialog;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

/**
 * Module table model class
 */
public class ModuleTableModel extends AbstractTableModel {

  private ModuleManager manager;

  /**
   * Row count last reported by getRowCount; starts at 0 and is used to detect when the filtered
   * module list has grown or shrunk.
   */
  private int lastLen;

  public static final int COLUMN_NAME = 0;

  public static final int COLUMN_JREBEL = 1;

  private final Map<Module, Boolean> processedModules = new WeakHashMap<Module, Boolean>();

  /**
   * Optional callback for status messages and repaints; while it is null, edits still run but
   * nothing is shown.
   */
  private MessageShower messageShower;

  public static final int COLUMN_REMOTING = 2;

  public ModuleTableModel(Project project) {
    manager = ModuleManager.getInstance(project);
  }

  public void setMessageShower(MessageShower messageShower) {
    this.messageShower = messageShower;
  }

  @Override
  public int getRowCount() {
    // The count is recomputed from the live module list; if it changed since the last call (say
    // from 3 to 4 modules), a data-changed event makes listeners reload every row.
    final int len = getModules().length;
    if (lastLen != len) {
      lastLen = len;
      fireTableDataChanged();
    }
    return len;
  }

  @Override
  public int getColumnCount() {
    return 3;
  }

  @Override
  public String getColumnName(int column) {
    return "";
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // Declaring Boolean for the two checkbox columns lets a JTable use its default checkbox
    // renderer and editor for them.
    return columnIndex == COLUMN_NAME ? Module.class : Boolean.class;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columnIndex != COLUMN_NAME;
  }

  public Module getObjectAt(int row) {
    // A row of -1, or one past the end of the current filtered list (row 2 when only 2 modules
    // qualify), yields null instead of throwing.
    if (row == -1) {
      return null;
    }
    final Module[] modules = getModules();
    if (modules.length > row) {
      return modules[row];
    }
    return null;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    final Module module = getObjectAt(rowIndex);
    if (!processedModules.containsKey(module)) {
      processedModules.put(module, true);
    }
    switch (columnIndex) {
      case COLUMN_NAME:
        return module;
      case COLUMN_JREBEL:
        // Passes a one-second time amount to the descriptor's cached existence check rather than
        // reading the file system directly on each repaint.
        return RebelXML.getInstance(module).existsInCache(TimeAmount.seconds(1L));
      case COLUMN_REMOTING:
        return RemotingUtils.getInstance(module).isRemotingEnabled();
      default:
        throw new Error("Unexpected column [" + columnIndex + ']');
    }
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    final Module module = getObjectAt(rowIndex);
    // Reads the field into a local once, so the whole edit uses the same shower.
    MessageShower messageShower = this.messageShower;
    switch (columnIndex) {
      case COLUMN_NAME:
      case COLUMN_JREBEL:
        if ((Boolean) aValue) {
          RebelXML.getInstance(module).refresh();
          if (RebelXmlUtils.isGradleModule(module)) {
            final File gradleConfig = RebelXmlUtils.getGradleConfigFileAtBuildFolder(module);
            // For a Gradle module whose build-folder config file does not exist yet, the user must
            // confirm; declining returns before generation, so no cell update is fired.
            if (!gradleConfig.exists()) {
              QuestionDialog dialog = new QuestionDialog(
                  "JRebel descriptor",
                  "<html>We recommend to pre-build the Gradle module else resource paths can be skipped!<br>Continue operation?</html>",
                  Messages.getWarningIcon(),
                  JRebelIcons.getImage("/icons/zt_13x13.png")
              );
              dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
              if (!dialog.getResult()) {
                return;
              }
            }
          }
          // Generates the descriptor through GenerateRebelAction, passing false for its boolean
          // option, then refreshes the cache so the checkbox reads the new state.
          GenerateRebelAction.generateIfChanged(module, false);
          refreshRebelXmlAndShowMessage(module, "JRebel enabled!");
        } else {
          // Unticking only proceeds after confirmation; if the user declines, nothing changes but
          // the cell update below still fires, so the checkbox redraws from the unchanged state.
          if (wouldLikeToDisableJRebel((Module) getValueAt(rowIndex, COLUMN_NAME))) {
            RebelXML.getInstance(module).refresh();
            RemotingUtils.getInstance(module).disableJRebel();
            refreshRebelXmlAndShowMessage(module, null);
          }
        }
        break;
      case COLUMN_REMOTING:
        if ((Boolean) aValue) {
          // A facet is created for the module before remoting is initialised on it.
          JRebelFacetAction.createFacet(module);
          RemotingUtils.getInstance(module).initRemoting();
          refreshRebelXmlAndShowMessage(module, "Enabled remote server use!");
        } else {
          if (wouldLikeToDisableJRebelRemote((Module) getValueAt(rowIndex, COLUMN_NAME))) {
            RemotingUtils.getInstance(module).deleteRemoting();
            refreshRebelXmlAndShowMessage(module, null);
          }
        }
        break;
      default:
        throw new Error("Unexpected column [" + columnIndex + ']');
    }

    // Reached after every handled edit, including declined disable dialogs, so the table re-reads
    // the cell's real value.
    fireTableCellUpdated(rowIndex, columnIndex);
    if (messageShower != null) {
      messageShower.repaintModuleInfo(module);
    }
  }

  private void refreshRebelXmlAndShowMessage(@NotNull Module module, @Nullable String message) {
    // Refreshes the cached descriptor state first, so the next getValueAt reflects the change;
    // disable paths pass a null message.
    RebelXML.getInstance(module).existsInCacheRefresh();
    if (messageShower != null) {
      messageShower.showMessage(message, 20 * 1000);
    }
  }

  private boolean wouldLikeToDisableJRebel(final Module module) {
    return showQuestionDialogAndGetResult(
        module,
        "Disable JRebel",
        "Are you sure you want to disable JRebel for " + module.getName() + "?",
        JRebelIcons.getImage("/icons/zt.png")
    );
  }

  private boolean wouldLikeToDisableJRebelRemote(final Module module) {
    return showQuestionDialogAndGetResult(
        module,
        "Disable JRebel remote server support",
        "Are you sure you want to disable remote server support for " + module.getName() + "?",
        JRebelIcons.getImage("/icons/cloud_16x16.png")
    );
  }

  /**
   * Shows the dialog over the module's project frame and returns the user's answer read from the
   * dialog afterwards.
   */
  private boolean showQuestionDialogAndGetResult(final Module module, final String title, final String message, final Image image) {
    QuestionDialog dialog = new QuestionDialog(
        title,
        message,
        Messages.getQuestionIcon(),
        image
    );
    dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
    return dialog.getResult();
  }

  @NotNull
  private Module[] getModules() {
    // Builds a fresh array on every call, keeping only allowed modules in the order the
    // ModuleManager returns them, so row indexes shift when modules are added or removed.
    final List<Module> modules = new ArrayList<Module>();
    for (final Module module : manager.getModules()) {
      if (RebelXmlUtils.isRebelXmlAllowed(module)) {
        modules.add(module);
      }
    }
    return modules.toArray(new Module[modules.size()]);
  }
}
